package com.melmevik.Serko.data.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A calendar day as the expense API sends it: year, month (1-12) and day of month. Room embeds
 * it as the year, month and day columns.
 */
public class ExpenseDate implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer year;
    private Integer month;
    private Integer day;

    public ExpenseDate() {
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    /**
     * A null part is written as JSON null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("year", year == null ? JSONObject.NULL : year);
        object.put("month", month == null ? JSONObject.NULL : month);
        object.put("day", day == null ? JSONObject.NULL : day);
        return object;
    }

    public static class Builder {
        private final ExpenseDate expenseDate = new ExpenseDate();

        public Builder setYear(int year) {
            expenseDate.setYear(year);
            return this;
        }

        public Builder setMonth(int month) {
            expenseDate.setMonth(month);
            return this;
        }

        public Builder setDay(int day) {
            expenseDate.setDay(day);
            return this;
        }

        public ExpenseDate build() {
            return expenseDate;
        }
    }
}
