/*
 * Callback interface whose single method returns MetaData when called.
 */
package com.zennerex.supportlib;

public interface OnMetaReadEvntHlr {

    public MetaData MetaDataRead();
}
