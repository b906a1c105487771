/*
 * A scalable, freely rotatable iris door that separates sections: a ring-shaped housing with six
 * sliding segments that open and close a circular aperture. The local axes x, y, z and the
 * position are baked into a transformation matrix for rendering. The same axes drive the
 * collision, ground and section-mask tests in local space, where y is the door's thickness and x–z
 * is the ring plane. open and close step openness once per call with an eased speed. setState
 * snaps the end states and plays sounds before deferring to the superclass.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.GFX;
import graphics.Model;

import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

/**
 *
 * An Iris Door, for opening!
 *
 */

public class VaultDoor extends SectionSeparator implements FreeRotateable, Scaleable, RegisteredTerrain, RegisteredTerrain.NoisyTerrain{

  /**
   * Radii in model units; every test multiplies them by xScale, so at the default scale of 16 the
   * outer rim is 272 and the inner aperture 108 world units.
   */
  static final float OUTER_RADIUS = 17f;
  static final float INNER_RADIUS = 6.75f;
  
  /**
   * Half-thicknesses along y, multiplied by yScale: the housing spans ±4.47 and the iris segments
   * ±0.5 model units.
   */
  static final float OUTER_CYLINDER_DEPTH = 4.47f;
  static final float INNER_CYLINDER_DEPTH = 0.5f;
  
  /**
   * Distance in model units each segment slides outward at full openness; also the half-height of
   * the region where getMasksFor assigns section masks.
   */
  static final float MAXIMUM_SHIFT = 8.0f;
  
  static final float SECTION_THRESHOLD = 8.0f;
  
  /**
   * Speed change applied on every open or close step.
   */
  static final float OPEN_ACC = 0.001f;
  
  //Static resources..
  static final Model housingModel = StaticModel.procureStaticModel("vaultHousing.obj");
  static final Model triangleModel = StaticModel.procureStaticModel("vaultTriangle.obj");

  //Dynamic stats..
  float openSpeed;
  /**
   * 0 is fully closed and 1 fully open; scales both the iris hole radius and the segment offset.
   */
  float openness;
  
  /**
   * Local axes; y is the door's thickness direction, and x and z span the ring.
   */
  V3D
    x,
    y,
    z;
  
  /**
   * Column-major 4×4 matrix for glMultMatrixf: columns x, y, z, then pos.
   */
  private float[]
    transformationMatrix;
    
  /**
   * Half-width of a cube around pos that encloses the door in any orientation; used for early
   * rejection and the bounding getters.
   */
  private double
    safeBound;

  /**
   * Builds an Iris Door
   * - Default orientation, large.
   */
  public VaultDoor(V3D pos){
    super(pos, 0x3fffffff);
    
    // The default scale of 16 applies to x and z alike; z has no field of its own (see getZScale).
    xScale = 16f;
    yScale = 16f;
    
    //Initialize openness
    openness = 0;
    openSpeed = 0;
    
    //Initialize direction..
    x = V3D.X.clone();
    y = V3D.Y.clone();
    z = V3D.Z.clone();
    
    World.me.addTerrain(this);
    
    transformationMatrix = new float[16];
    // Must come after the array and the axes it reads are set.
    constructTransformationMatrix();
  }
  
  private void constructTransformationMatrix(){
    transformationMatrix[0] = (float)x.p[0];
    transformationMatrix[1] = (float)x.p[1];
    transformationMatrix[2] = (float)x.p[2];
    transformationMatrix[3] = 0;
    
    transformationMatrix[4] = (float)y.p[0];
    transformationMatrix[5] = (float)y.p[1];
    transformationMatrix[6] = (float)y.p[2];
    transformationMatrix[7] = 0;
    
    transformationMatrix[8] = (float)z.p[0];
    transformationMatrix[9] = (float)z.p[1];
    transformationMatrix[10] = (float)z.p[2];
    transformationMatrix[11] = 0;
    
    transformationMatrix[12] = (float)pos.x();
    transformationMatrix[13] = (float)pos.y();
    transformationMatrix[14] = (float)pos.z();
    transformationMatrix[15] = 1;
    
    // The larger of the scaled rim radius and housing half-depth, times √2 to cover diagonal
    // orientations; at scale 16 this is 272 · 1.414 ≈ 384.7.
    safeBound = Math.max(xScale * OUTER_RADIUS, yScale * OUTER_CYLINDER_DEPTH) * Math.sqrt(2);
  }

  @Override
  public void transformationChanged(byte which) {
    // Rebuilds the matrix and safeBound only when flag bit 1 or 4 is set.
    if((which & 4) != 0 || (which & 1) != 0){
      constructTransformationMatrix();
    }
  }

  @Override
  public Double getGround(V3D positionIn) {
    //Safe boundary check
    if(Math.abs(positionIn.x() - pos.x()) > safeBound || Math.abs(positionIn.y() - pos.y()) > safeBound){
      return null;
    }else{ //Fine ring calculation
      // Horizontal distance from the door centre; ground exists only inside the scaled aperture
      // radius.
      double a = Calc.dist(pos.x(), pos.y(), positionIn.x(), positionIn.y());
      if(a < INNER_RADIUS * xScale){
        double b = Math.pow(INNER_RADIUS * xScale, 2);
        // Lower half of a sphere with the aperture radius: at scale 16, r = 108, so a point 60
        // away gets ground at pos.z − √(11664 − 3600) ≈ pos.z − 89.8.
        double c = Math.sqrt(b - a*a);
        return pos.z() - c;
      }else{
        return null;
      }
    }
  }

  @Override
  public void testCollisions(SphereEntity[] entities, byte mask) {
    for(SphereEntity e : entities){
      // Skips entities whose sphere lies wholly outside the bounding cube.
      if(e.pos.x() < pos.x() - safeBound - e.radius || e.pos.x() > pos.x() + safeBound + e.radius || 
         e.pos.y() < pos.y() - safeBound - e.radius || e.pos.y() > pos.y() + safeBound + e.radius ||
         e.pos.z() < pos.z() - safeBound - e.radius || e.pos.z() > pos.z() + safeBound + e.radius)
          continue;
      
      
      // First the housing ring between the rim and the fixed aperture, then the iris, whose hole
      // grows from zero when closed to the full aperture when open; at scale 16 and openness 0.5
      // the hole radius is 54.
      testCollision(e, xScale * OUTER_RADIUS, xScale * INNER_RADIUS, yScale * OUTER_CYLINDER_DEPTH, mask);
      testCollision(e, xScale * INNER_RADIUS, xScale * INNER_RADIUS * openness, yScale * INNER_CYLINDER_DEPTH, mask);
    }
  }
  
  private void testCollision(SphereEntity e, float outR, float inR, float depth, byte mask){
    // Entity offset from the door centre, expressed in the local frame.
    double xF = e.pos.clone().sub(pos).dot(x), yF = e.pos.clone().sub(pos).dot(y), zF = e.pos.clone().sub(pos).dot(z);
    
    byte c = 0;
    // Radial distance in the ring plane as a fraction of the outer radius; above 1 means outside
    // the rim.
    double rLen = Calc.dist(xF / outR, zF / outR);
    // An entity risks crushing when the hole is narrower than its radius; the flag is cleared once
    // the entity is beyond either face.
    boolean danger = inR < e.radius;
    
    // Clamps the radial position onto the outer rim or the hole edge to find the nearest point on
    // the solid ring; each clamp counts in c.
    if(rLen > 1){
      xF /= rLen;
      zF /= rLen;
      c++;
    }else if(rLen < (inR / outR)){
      xF = xF * inR / outR / rLen;
      zF = zF * inR / outR / rLen;
      c++;
    }
    
    // Clamps the depth onto the nearer face.
    if(yF > depth){
      yF = depth;
      danger = false;
      c++;
    }else if(yF < -depth){
      yF = -depth;
      danger = false;
      c++;
    }
    
    // c becomes 1 only when both the radius and the depth were clamped, meaning the contact is on
    // an edge of the ring; otherwise it is 0.
    c /= 2;

    // Passes the nearest point, converted back to world space, to the entity's ball collision.
    boolean ret = e.collisionBall(this, pos.clone().add(x, xF).add(y, yF).add(z, zF), 0, speed, null, 0.6, 0, true, c, mask);

    // A player who touches the iris while squeezed inside its hole is killed outright and knocked
    // along y, signed by the side they are on.
    if(ret && danger && e == Player.me && !Player.me.isInvulnerable()){
      new Smash(Player.me.pos.clone(), GFX.RED, 10);
      Player.me.hit(Float.MAX_VALUE, y.clone().multiply(Math.signum(yF)), 16);
    }
  }
  
  @Override
  public boolean isInside(V3D positionIn, double slack) {
    V3D offs = positionIn.clone().sub(pos);
    
    double xf = Math.abs(offs.dot(x));
    double yf = Math.abs(offs.dot(y));
    double zf = Math.abs(offs.dot(z));
    
    // Cylinder test with the slack added to both the outer radius and the housing half-depth.
    return (Calc.sqDist(xf, zf) < Math.pow(xScale * OUTER_RADIUS + slack, 2)) && Math.abs(yf) < yScale * OUTER_CYLINDER_DEPTH + slack;
  }

  @Override
  public void getMasksFor(V3D[] positions, long[] buffer, boolean[] conflicts, double slack) {
    
    for(int i = 0; i < positions.length; i ++){
      // Only positions already flagged as conflicting are examined.
      if(!conflicts[i]) continue;
      
      V3D offs = positions[i].clone().sub(pos);
      double xf = offs.dot(x);
      double yf = offs.dot(y);
      double zf = offs.dot(z);
      
      // Inside the rim and within ±8 scaled units of the door plane, the position gets the section
      // mask for the side of y it lies on.
      if((Calc.sqDist(xf, zf) < xScale * xScale * OUTER_RADIUS * OUTER_RADIUS) && Math.abs(yf) < yScale * MAXIMUM_SHIFT){
        buffer[i] |= getSectionMask(yf > 0, isFlipSidesEnabled());
      }
    }
  }

  @Override
  protected boolean open() {
    //Accelerate..
    if(openness <= 0.5f) openSpeed += OPEN_ACC;
    else openSpeed -= OPEN_ACC;
    openness += openSpeed + 0.02;

    // Finished once the speed has run down or the door is fully open; openness may overshoot 1 at
    // that moment.
    return openSpeed <= 0 || openness >= 1;
  }

  @Override
  protected boolean close() {
    //Accelerate..
    if(openness >= 0.5f) openSpeed -= OPEN_ACC;
    else openSpeed += OPEN_ACC;
    // Mirror of open: eases towards 0 with a constant closing drift of 0.02.
    openness += openSpeed - 0.02;

    return openSpeed >= 0 || openness <= 0;
  }

  @Override
  protected void setState(int stateIn) {
    
    // States 1 and 3 start the open and close sounds; 2 and 0 pin openness to fully open or fully
    // closed with the speed zeroed.
    if(stateIn == 1){
      Audio.play("irisDoorOpen", pos, 1.0, speed, 1);
    }else if(stateIn == 2){
      openness = 1;
      openSpeed = 0;
    }else if(stateIn == 3){
      Audio.play("irisDoorClose", pos, 1.0, speed, 1);
    }else if(stateIn == 0){
      openness = 0;
      openSpeed = 0;
    }
    
    super.setState(stateIn);
  }

  /**Sets the scale **/
  @Override
  public void setScale(float xIn, float yIn, float zIn) {
    xScale = xIn;
    yScale = yIn;
  }

  @Override
  public float getZScale() {
    // The ring is circular, so its z extent follows xScale.
    return xScale;
  }

  @Override
  public void render() {
    GL2 me = GFX.gl;
    me.glColor4fv(color, 0);
    
    me.glPushMatrix();
    me.glMultMatrixf(transformationMatrix, 0);
    
    // z is scaled by xScale too, which keeps the ring round.
    me.glScalef(xScale, yScale, xScale);
    
    //Rendering
    housingModel.render();
    // Six segments, one every 60° about y, each slid outward by openness × 8 model units.
    for(int i = 0; i < 6; i ++){
      me.glPushMatrix();
      
      me.glRotatef(i * 360.0f / 6.0f, 0, 1, 0);
      
      me.glTranslatef(openness * MAXIMUM_SHIFT, 0, 0);
      
      triangleModel.render();
      
      me.glPopMatrix();
    }
    
    //Nodraw for standin
    if(!isStarted()){
      // Before the door is started, a translucent blue cylinder the size of the rim marks it;
      // lighting and culling are turned off for it and restored after.
      me.glRotatef(90, 1, 0, 0);
      me.glScalef(OUTER_RADIUS, OUTER_RADIUS, MAXIMUM_SHIFT);
      
      me.glDisable(GL2.GL_LIGHTING);
      me.glDisable(GL2.GL_CULL_FACE);
      me.glColor4f(0, 0, 1, 0.25f);
      GFX.unitCylinder1.render();
      me.glEnable(GL2.GL_CULL_FACE);
      me.glEnable(GL2.GL_LIGHTING);
    }
    
    me.glPopMatrix();
  }

  @Override
  public V3D getXVector() {
    return x;
  }

  @Override
  public V3D getYVector() {
    return y;
  }

  @Override
  public V3D getZVector() {
    return z;
  }

  @Override
  public Double getMinimumX() {
    // The bounding getters return the cube of half-width safeBound around pos.
    return pos.x() - safeBound;
  }

  @Override
  public Double getMinimumY() {
    return pos.y() - safeBound;
  }

  @Override
  public Double getMinimumZ() {
    return pos.z() - safeBound;
  }

  @Override
  public Double getMaximumX() {
    return pos.x() + safeBound;
  }

  @Override
  public Double getMaximumY() {
    return pos.y() + safeBound;
  }

  @Override
  public Double getMaximumZ() {
    return pos.z() + safeBound;
  }

  @Override
  public Sonancy getNoise(V3D pos, int constraint) {
    // Every contact sounds like metal, whatever the position or constraint.
    return Sonancy.Metal;
  }
  
}
