/*
 * Interface for writing test output lines and recording a pass or fail result.
 */
package com.daltevo.netplayer.tests;

public interface TestResult
{
    void write(String str);
    void writeLine(String str);
    void setResult(boolean result);
}
