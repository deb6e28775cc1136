/*
 * Stand-in for MPAndroidChart's ChartData (the library is not served by a registry here): the data sets one kind of chart draws.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {
    final List<T> dataSets;

    ChartData(T[] sets) {
        dataSets = new ArrayList<>(Arrays.asList(sets));
    }

    public List<T> getDataSets() {
        return dataSets;
    }
}
