/*
 * Has no fields or methods of its own and serves only as a type.
 */
package com.dradavik.bean.bpm;

public class BpmRunProcess {
}
