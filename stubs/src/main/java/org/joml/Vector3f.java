// Stand-in for JOML (a Paper API dependency that is not served): only what ShadowBasics calls.
package org.joml;

public class Vector3f {

    public float x;
    public float y;
    public float z;

    public Vector3f() {}

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() { return "(" + x + " " + y + " " + z + ")"; }
}
