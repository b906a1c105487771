/*
 * World queries used by mechanics code: registering collision listeners, water lookup and water
 * height at a point, ground height or ground point with or without a search radius, wind at a
 * point, the current sky texture index and shadows.
 */
package mechanics;

import game.Shadows;
import game.SphereEntity;

import util.V3D;

public interface AbstractWorld {
    void addCollisionListener(SphereEntity collisionListener);
    boolean removeCollisionListener(SphereEntity collisionListener);
    AbstractWater getWater(double x, double y, double z);
    double getWaterHeight(double x, double y, double z);
    
    V3D getGroundV3D(double x, double y, double z, double searchRadius);
    V3D getGroundV3D(V3D pos, double searchRadius);
    double getGround(V3D pos);
    double getGround(double x, double y, double z);
    
    V3D wind(V3D point);
    
    int getCurrentSkyTexture();
    
    Shadows shadows();
}
