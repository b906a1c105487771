/*
 * An editor-placeable marker that cuts a rectangular hole into the world's water, centred on its
 * position and 2·xScale by 2·yScale in size. It keeps the hole's registration in step with
 * destroy, revive and moves. It is drawn as a faint blue square just above the water and is hidden
 * once the level starts.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;

import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

/**
 *
 * Spills the water!
 *
 */

public class WaterHole extends Entity implements Placeable, Scaleable, StartResettable{

  /**
   * Id returned by the water's addHole; -1 while destroyed.
   */
  private int
    myHole;
  
  /**Constructs the hole**/
  public WaterHole(V3D pos, float xScale, float yScale){
    super(pos, 0xffff);
    
    //Initialize
    this.setScale(xScale, yScale, 1.0f);
    // The scale must be set first, because the hole's extent comes from it.
    myHole = defineHole();
  }
  
  //Sets a hole...
  private int defineHole(){
    return World.me.worldWater.addHole(pos.x() - xScale, pos.y() - yScale, xScale * 2, yScale * 2);
  }

  @Override
  public void start() {
    
    //Deactivate this laggard
    visible = false;
  }

  @Override
  public void reset() {
    
    //Reactivate!
    visible = true;
  }
  
  @Override
  public void destroy(){
    super.destroy();
    
    // Skips removal when the world has no water, but the id is still cleared.
    if(World.me.worldWater != null)
      World.me.worldWater.removeHole(myHole);
    myHole = -1;
  }
  
  @Override
  public void revive(){
    super.revive();
    
    // revive expects a prior destroy.
    assert(myHole == -1);
    
    myHole = defineHole();
  }

  @Override
  public void setScale(float xIn, float yIn, float zIn) {
    xScale = xIn;
    yScale = yIn;
  }

  @Override
  public float getZScale() {
    return 1.0f;
  }

  @Override
  public void transformationChanged(byte which) {
    // Mask 0x13 covers flag bits 1, 2 and 16; any of them redefines the hole from the current
    // position and scale.
    if((which & 0x13) != 0){
      World.me.worldWater.redefineHole(myHole, pos.x() - xScale, pos.y() - yScale, xScale * 2, yScale * 2);
    }
  }

  @Override
  public void render() {
    GL2 me = GFX.gl;
    
    me.glColor4f(0.25f, 0.5f, 1.0f, 0.1f);
    me.glDisable(GL2.GL_LIGHTING);
    me.glDisable(GL2.GL_CULL_FACE);
    
    // Moves the entity's own z to one unit above the water surface each frame, so the square draws
    // over the water.
    pos.z(World.me.worldWater.pos.z() + 1);
    GFX.unitSquare.render(pos, xScale, yScale, 1.0);
    
    me.glEnable(GL2.GL_LIGHTING);
    me.glEnable(GL2.GL_CULL_FACE);
  }
  
}
