/*
 * Collects Service entries and turns them into display strings and progress values. The context
 * supplies the localized "next garage" text and the unit supplies the distance label. Entries are
 * added one at a time and looked up by index, so a position follows the order of addService calls
 * until clear empties the list.
 */
package eu.melrito.model;

import android.content.Context;
import android.text.TextUtils;

import eu.melrito.model.unit.Unit;

import java.util.ArrayList;

import seven.solution.R;

public class ServiceList {
    public ArrayList<Service> serviceList = new ArrayList<>();
    public Context context = null;
    public Unit unit = null;

    public ServiceList(Context context, Unit unit) {
        this.context = context;
        this.unit = unit;
    }

    public void addService(Service service) {
        serviceList.add(service);
    }

    public Service getService(int position) {
        return serviceList.get(position);
    }

    /**
     * Builds an optional name line, then the next-service distance and percentage, e.g.
     * "Oil\n<when text> 1500 <unit>  (37%)". An empty or missing name drops the first line.
     * position must be a valid index.
     */
    public String getStringValue(int position) {
        String value = "";
        // The label comes from the unit's measuring unit, so the text matches whatever unit system
        // that Unit holds.
        String distanceUnit = unit.getMeasuringUnit().distance;

        Service service = serviceList.get(position);
        if (!serviceList.isEmpty()) {
            if (!TextUtils.isEmpty(service.getName())) {
                value = service.getName() + "\n" + context.getString(R.string.service_next_garage_when) + " " + service.getNextService() + " " + distanceUnit + "  (" + service.getPercentage() + "%)";
            } else {
                value = context.getString(R.string.service_next_garage_when) + " " + service.getNextService() + " " + distanceUnit + "  (" + service.getPercentage() + "%)";
            }
        }
        return value;
    }

    public String[] getStringValues() {
        String value = "";
        // The array is sized to the list, so an empty list gives an empty array and the loop never
        // runs.
        String[] values = new String[serviceList.size()];
        String distanceUnit = unit.getMeasuringUnit().distance;

        if (!serviceList.isEmpty()) {
            int i = 0;
            for (Service service : serviceList) {

                // TextUtils.isEmpty treats null as empty, so a service whose name failed to parse
                // gets only the distance line, for example "<when text> 800 <unit>  (12%)".
                if (!TextUtils.isEmpty(service.getName())) {
                    value = service.getName() + "\n" + context.getString(R.string.service_next_garage_when) + " " + service.getNextService() + " " + distanceUnit + "  (" + service.getPercentage() + "%)";
                } else {
                    value = context.getString(R.string.service_next_garage_when) + " " + service.getNextService() + " " + distanceUnit + "  (" + service.getPercentage() + "%)";
                }
                // i advances once per service, so values keeps the list order.
                values[i++] = value;
            }
        }
        return values;
    }

    /**
     * Returns 0 on an empty list. Otherwise position must be valid and the result is that
     * service's whole percent.
     */
    public int getProgressValue(int position) {
        if (!serviceList.isEmpty()) {
            return serviceList.get(position).getPercentage();
        } else {
            return 0;
        }
    }

    public void clear() {
        serviceList.clear();
    }
}
