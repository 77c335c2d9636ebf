/*
 * Abstract base; its static block and constructor each create a collection and discard it.
 */
package base;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseCollections {
    static {
        new HashMap<>();
    }

    protected BaseCollections() {
        new ArrayList<>();
    }
}
