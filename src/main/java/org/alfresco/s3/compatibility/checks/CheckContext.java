package org.alfresco.s3.compatibility.checks;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the checks of one verification run, such as the test object key that
 * PutObjectCheck stores for the checks that read it later.
 */
public class CheckContext
{
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value)
    {
        values.put(key, value);
    }

    /**
     * Returns the value stored under key, or null for a key that was never put.
     */
    public <T> T get(String key, Class<T> type)
    {
        return type.cast(values.get(key));
    }
}
