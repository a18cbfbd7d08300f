package com.dravatix.library;

import java.io.Serializable;

/**
 * What the viewer is told of the magazine: its id and name and the features it has.
 */
public class Media implements Serializable {
    public String mediaId;
    public String mediaName;
    public boolean has3D;
    public boolean hasPurchased;
    public boolean hasShared;
    public boolean hasSubscription;
    public boolean isComic;
}
