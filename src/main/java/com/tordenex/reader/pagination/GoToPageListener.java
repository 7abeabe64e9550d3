/*
 * Receives a page entry as text, together with a flag named noCallback.
 */
package com.tordenex.reader.pagination;

import org.a.a.a.b.d;

public interface GoToPageListener extends d {
    public void onPageEntered(String pageNumber,Boolean noCallback);
}
