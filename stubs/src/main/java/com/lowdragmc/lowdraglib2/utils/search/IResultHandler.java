// Stand-in for LDLib2's IResultHandler (receives search results one by one).
package com.lowdragmc.lowdraglib2.utils.search;

public interface IResultHandler<T> {
    void acceptResult(T result);
}
