// Stand-in for the host's plug-in API: a gate that keeps the events whose value of one parameter
// lies in a range, both ends included.
package com.treestar.flowjo.core.gates;

import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

public class RangeGate {

    private final String parameter;
    private final Range range;
    private boolean userDefined = true;

    /** The offset is where the gate is drawn; it does not change which events pass. */
    public RangeGate(String parameter, Range range, double offset) {
        this.parameter = parameter;
        this.range = range;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    /**
     * The events (rows with one value per column) whose value of the gate's parameter lies in the
     * range; none when the parameter is not among the columns, and never a value that is not a number.
     */
    public List<String[]> apply(List<String> columns, List<String[]> events) {
        List<String[]> kept = new ArrayList<>();
        int column = columns.indexOf(parameter);
        if (column < 0) {
            return kept;
        }
        for (String[] event : events) {
            try {
                double value = Double.parseDouble(event[column]);
                if (value >= range.getMin() && value <= range.getMax()) {
                    kept.add(event);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // no value for this parameter: not in the gate
            }
        }
        return kept;
    }

    /** The gate as a query element, read back by fromElement. */
    public SElement toElement() {
        SElement element = new SElement("RangeGate");
        element.setString("parameter", parameter);
        element.setDouble("min", range.getMin());
        element.setDouble("max", range.getMax());
        return element;
    }

    public static RangeGate fromElement(SElement element) {
        Range range = new Range(Double.parseDouble(element.getString("min", "NaN")), Double.parseDouble(element.getString("max", "NaN")));
        return new RangeGate(element.getString("parameter", ""), range, 0);
    }
}
