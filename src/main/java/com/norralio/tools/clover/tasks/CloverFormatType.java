package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.reporters.ReportFormat;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;

/**
 * The Ant &lt;format&gt; element of a report: type="html|xml|pdf" and the options of
 * {@link ReportFormat}. It may be defined once with an id and used elsewhere with refid.
 */
public class CloverFormatType extends DataType {
    private ReportFormat format = new ReportFormat("HTML", true);

    public void setType(String type) {
        format.setType(type.toUpperCase());
    }

    public void setOrderBy(String orderBy) {
        format.setOrderby(orderBy);
    }

    public void setSrcLevel(boolean srcLevel) {
        format.setSrcLevel(srcLevel);
    }

    /** A comma or space separated list of the blocks to leave out, such as "catch". */
    public void setFilter(String filter) {
        format.setFilter(new ContextFilter(filter));
    }

    public void setShowEmpty(boolean showEmpty) {
        format.setShowEmpty(showEmpty);
    }

    public void setShowBars(boolean showBars) {
        format.setShowBars(showBars);
    }

    public void setNoCache(boolean noCache) {
        format.setNoCache(noCache);
    }

    public void setBw(boolean bw) {
        format.setBw(bw);
    }

    public void setTabWidth(int tabWidth) {
        format.setTabWidth(tabWidth);
    }

    /** The format this element stands for, following refid to the element it names. */
    public ReportFormat getActualFormat(Project p) {
        if (isReference()) {
            return ((CloverFormatType) getRefid().getReferencedObject(p)).getActualFormat(p);
        }
        return format;
    }
}
