/*
 * Mutable holder of eleven String properties, all null until set. Getters return whatever was last
 * set, with no defaults or checks. Its property names line up with attributes that the test form
 * templates carry, such as xtype, name, title, model, datatype and defaultvalue.
 */
package com.dradavik.unit.bpm;

public class BpmTableBean {
    private String type;
    private String name;
    private String fieldName;
    private String title;
    private String model;
    private String xType;
    private String event;
    private String style;
    private String dataType;
    private String placeholder;
    private String defaultvalue;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The accessors are spelled getxType and setxType, which JavaBeans introspection maps to a
     * property named xType. Renaming them to getXType would make that property name XType.
     */
    public String getxType() {
        return xType;
    }

    public void setxType(String xType) {
        this.xType = xType;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }
}
