/*
 * A Function subclass that adds nothing beyond the id-and-name constructor.
 */
package com.zalrinor.android.powerinsight.config;

public class WriteonlyFunction extends Function
{
    public WriteonlyFunction(String id, String name)
    {
        super(id, name);
    }
}
