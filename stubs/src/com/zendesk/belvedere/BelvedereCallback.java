// Stand-in for com.zendesk.belvedere.BelvedereCallback (Zendesk Belvedere file picker, not served by the registry).
package com.zendesk.belvedere;

public abstract class BelvedereCallback<E> {
    public abstract void success(E result);
}
