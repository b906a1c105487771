/*
 * Triangle whose normal is computed only in the constructor. getGround projects a position
 * vertically onto it using barycentric coordinates in the XY plane and returns the triangle's
 * height there, or null.
 */
package mechanics;

import util.V3D;

public class GameTriangle {
    
    public V3D v0, v1, v2, normal;
    
    public GameTriangle(V3D v0, V3D v1, V3D v2) {
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
        normal = v0.createNormal(v1, v2);
    }

    public Double getGround(V3D pos, boolean doubleSided) {
        // Only faces whose normal points up count unless doubleSided is set; the sign depends on
        // the winding used by createNormal.
        if (normal.z() > 0 || doubleSided) {
            double v0x = v2.x() - v0.x(),
                   v0y = v2.y() - v0.y(),
                   v1x = v1.x() - v0.x(),
                   v1y = v1.y() - v0.y(),
                   v2x = pos.x() - v0.x(),
                   v2y = pos.y() - v0.y();
            
            double dot00 = v0x*v0x+v0y*v0y,
                   dot01 = v0x*v1x+v0y*v1y,
                   dot02 = v0x*v2x+v0y*v2y,
                   dot11 = v1x*v1x+v1y*v1y,
                   dot12 = v1x*v2x+v1y*v2y;
                   
            double invDenom = 1/(dot00*dot11-dot01*dot01);
            double u = (dot11*dot02-dot01*dot12)*invDenom,
                   v = (dot00*dot12-dot01*dot02)*invDenom;
            
            // u weights v2 and v weights v1; for example, a position directly at v0 gives u = v =
            // 0 and z = v0.z.
            if (u >= 0 && v >= 0 && (u+v) <= 1) {
                double z = v0.z() + v*(v1.z()-v0.z()) + u*(v2.z()-v0.z());
                // Only surfaces less than 64 units above the position count; for example, z 100 is
                // accepted for pos.z 40 but not for pos.z 30.
                if (z < pos.z() + 64) {
                    return z;
                }
            }
        }
        return null;
    }
    
}
