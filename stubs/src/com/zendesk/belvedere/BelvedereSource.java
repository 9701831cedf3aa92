// Stand-in for com.zendesk.belvedere.BelvedereSource (Zendesk Belvedere file picker, not served by the registry).
package com.zendesk.belvedere;

public enum BelvedereSource {
    Camera, Gallery
}
