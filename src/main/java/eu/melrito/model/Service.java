/*
 * Holds one service interval read from a positional JSON array and gives out its next-service
 * value, name and completion percentage. ServiceList turns these values into display text.
 */
package eu.melrito.model;

import libs.org.json.JSONArray;

public class Service {
    public int id = 0;
    public int type = 0;
    public int stateConstatnt = 0;
    public String name;
    public int nextService = 0;
    public float percentage = 0;


    /**
     * Reads indexes 0 to 5 as id, type, state, name, next-service value and percentage. If a read
     * fails, the stack trace is printed and that field and every later one keep their defaults, so
     * name can stay null.
     */
    public Service(JSONArray jsonServiceInterval) {
        try {
            id = jsonServiceInterval.getInt(0);
            type = jsonServiceInterval.getInt(1);
            stateConstatnt = jsonServiceInterval.getInt(2);
            name = jsonServiceInterval.getString(3);
            nextService = jsonServiceInterval.getInt(4);
            percentage = jsonServiceInterval.getFloat(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getNextService() {
        return nextService;
    }

    /**
     * Get percentage value. If value is not set it will return 0.
     */
    public int getPercentage() {
        // Scales the stored fraction to a whole percent and drops the decimals: 0.375 gives 37 and
        // 1.0 gives 100.
        return (int) (percentage * 100);
    }

    public Integer getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public String toString() {
        return "id " + this.id + ",type " + this.type + ",stateConstant " + this.stateConstatnt + ",name " + this.name + ",nextService " + this.nextService + ",percentage " + this.percentage;
    }

    public String getName() {
        return name;
    }

}
