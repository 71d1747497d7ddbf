package com.galberex.hp.bean;

/**
 * Accepts text and discards it, since accept has an empty body.
 */
public class TextSink {
    public void accept(String text){
    }
}
