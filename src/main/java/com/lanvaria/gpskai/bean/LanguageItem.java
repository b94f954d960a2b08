package com.lanvaria.gpskai.bean;

/**
 * One row of a choice list (the settings' languages): its type, title and value, the value being
 * what the row shows.
 */
public class LanguageItem<T> {
    private int type;
    private String title;
    private T value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
