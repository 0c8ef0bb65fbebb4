package com.norralio.tools.clover.model;

import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.SortOrder;

import java.util.Comparator;

/**
 * Looks up the orders in which reports list packages and classes.
 */
public class CoverageMetrics {
    private static final SortOrder[] ORDERS = {CoverageModel.ALPHA_ORDER, CoverageModel.ELEMENTS_ASC_ORDER,
        CoverageModel.PC_ASC_ORDER, CoverageModel.PC_DESC_ORDER};

    /**
     * The order whose key is given ("alpha", "pcasc", "pcdesc" or the elements order's key); any
     * other key gives percent coverage ascending, the reports' default.
     */
    public static Comparator getHasMetricsComparator(String key) {
        for (int i = 0; i < ORDERS.length; i++) {
            if (ORDERS[i].getKey().equals(key)) {
                return ORDERS[i];
            }
        }
        return CoverageModel.PC_ASC_ORDER;
    }
}
