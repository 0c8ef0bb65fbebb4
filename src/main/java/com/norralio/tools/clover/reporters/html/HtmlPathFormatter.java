/*
 * Turns package names, file names and coverage values into the strings the HTML report pages use:
 * relative URL paths inside a package directory tree, the "../" prefix that leads back to the
 * report root, link targets to a class's page, bar widths and number text. Each method stands
 * alone and no state is kept between calls.
 */
package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.io.File;

public class HtmlPathFormatter {

    public String getPercentStr(float percent) {
        return Formatter.formatPercent(percent);
    }

    public String getPkgURLPath(String pkgname) {
        return pkgname.replace('.','/')+"/";
    }

    public String getPkgURLPath(String pkgname, String filename) {
        return pkgname.replace('.','/')+"/"+filename;
    }

    /**
     * One "../" is added for the package directory and one more for each dot, so "a.b.c" gives
     * "../../../". The empty default package gives "", so root links stay unchanged.
     */
    public String getRootRelPath(String pkgname) {
        int len = pkgname.length();
        if (len == 0) return "";
        StringBuffer back = new StringBuffer(len);
        back.append("../");
        for (int k=0; k<len; k++) {
            if (pkgname.charAt(k) == '.') {
                back.append("../");
            }
        }
        return back.toString();
    }

    /**
     * A space is added after each platform separator so that long paths can wrap in HTML. On Unix,
     * "src/a/B.java" becomes "src/ a/ B.java".
     */
    public String getWrappablePath(String filename) {
        int len = filename.length();
        StringBuffer path = new StringBuffer(len);
        // inject spaces after separators
        for (int k=0; k<len; k++) {
            if (filename.charAt(k) == File.separatorChar) {
                path.append("" + File.separatorChar + " ");
            }
            else {
                path.append(filename.charAt(k));
            }
        }
        return path.toString();
    }

    /**
     * The page name is the base name of the containing file plus ".html". If the class is not the
     * file's own class, an anchor made from the class name after its first dot is added: file
     * "x/Foo.java" with class "Foo.Inner" gives "Foo.html#Inner". The filename needs a dot after
     * its last separator, or substring throws.
     */
    public String getSrcFileLink (boolean frompackage, CoverageStats classmetrics) {
        String classname = classmetrics.getName();
        String pkgFrag = frompackage ? getPkgURLPath(classmetrics.getPackage()) : "";
        String containingFile = classmetrics.getContainingFilename();
        int lastSlash = containingFile.lastIndexOf(File.separator);
        int lastDot = containingFile.lastIndexOf(".");
        containingFile = containingFile.substring(lastSlash+1, lastDot);
        String html = pkgFrag+containingFile+".html";
        if (!containingFile.equals (classname)) {
            html = html+ "#"+classname.substring(classname.indexOf(".")+1);
        }
        return html;
    }

    /**
     * Because of Math.abs, a negative value draws the same width as a positive one. The cast
     * truncates: a bar of 200 with 0.375 gives 75.
     */
    public int getWidth(int barLength, float val) {
    	return (int) (barLength * Math.abs(val));
    }

    /**
     * Using getWidth here makes the two parts always add up to barLength.
     */
    public int getRemainder(int barLength, float val) {
        return barLength - getWidth(barLength, val);
    }


    /**
     * Expects a fraction, so 0.125 is formatted as 12.5.
     */
    public String format1d(float val) {
        return Formatter.formatDecimal(val*100);
    }

    public String formatInt(int i) {
        return Formatter.formatInteger(i);
    }
}
