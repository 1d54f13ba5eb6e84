// Stand-in for JOML (a Paper API dependency that is not served): only what ShadowBasics calls.
package org.joml;

/** A rotation; the no-argument one is the identity. */
public class Quaternionf {

    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternionf() {}
}
