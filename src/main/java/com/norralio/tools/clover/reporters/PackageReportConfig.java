/*
 * Report settings for a package-level report, adding a summary flag and a package name to the base
 * settings. Its validate runs the base checks first, then picks a default format from the summary
 * flag, and rejects PDF for detailed reports.
 */
package com.norralio.tools.clover.reporters;

public class PackageReportConfig extends ReportConfig {
    public static final PackageReportConfig DETAILED = new PackageReportConfig(false, null);
    public static final PackageReportConfig DETAILED_COPY = new PackageReportConfig(false, null);
    public static final PackageReportConfig SUMMARY = new PackageReportConfig(true, null);

    private boolean summary;
    private String packageName;

    public PackageReportConfig() {

    }

    public PackageReportConfig(boolean summary, String packageName) {
        this.summary = summary;
        this.packageName = packageName;
    }

    /**
     * Copies only the two fields declared here; inherited settings such as format, outfile and
     * init string are not carried over.
     */
    public PackageReportConfig(PackageReportConfig other) {
        summary = other.summary;
        packageName = other.packageName;
    }

    public void setSummary(boolean v) {
        summary = v;
    }

    public boolean getSummary() {
        return summary;
    }

    public void setPackage(String v) {
        packageName = v;
    }

    public String getPackage() {
        return packageName;
    }

    public boolean validate() {
        if (!super.validate()) {
            return false;
        } else if (getFormat() == null) {
            if (getSummary()) {
                setFormat(ReportFormat.SUMMARY);
            } else {
                setFormat(ReportFormat.FULL);
            }
        }

        // getFormat is non-null here: either the caller set it or it was just defaulted above.
        if (getFormat().getType().equals("PDF") && !getSummary()) {
            setValidationFailureReason("Can only do summary reports in PDF");
            return false;
        }

        return true;
    }
}
