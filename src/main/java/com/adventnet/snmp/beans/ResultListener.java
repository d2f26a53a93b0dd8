/*
 * Receives the outcome of SNMP requests made by the beans: every reply or timeout arrives through
 * setResult, and a single value is also given as a number or as text.
 */
package com.adventnet.snmp.beans;

import java.util.EventListener;

public interface ResultListener extends EventListener {
    void setResult(ResultEvent event);
    void setStringResult(String result);
    void setNumericResult(long result);
}
