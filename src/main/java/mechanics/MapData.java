/*
 * Holds the settings that describe a terrain map: the name of its source image, a starting
 * checkpoint name, a blur mode, the north-west corner position, per-axis scales, texture repeat
 * periods and an optional water height. The full constructor stores every value as given. The
 * no-argument constructor fills them through defaults(), which reads an image's size only when
 * name names an existing .png or .bmp under DIR. getGridSize picks a partition count so that
 * vertex indices fit an unsigned short, and equals compares all eleven fields.
 */
package mechanics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import util.Calc;
import util.V3D;

public class MapData
{
    /**
     * Directory prefix joined to name both for the existence check and for reading the image.
     */
    public static final String DIR = "res/maps/";

    public final String name;
    public String mapFileName;
    public String initialCheckpointName;
    public Blur blurMap;
    public V3D northWest;
    public float xScale;
    public float yScale;
    public float zScale;
    public int hTexPeriod;
    public int vTexPeriod;
    /**
     * May be null; equals treats two null values as equal, and defaults sets 1600.
     */
    public Double waterZ;

    public static enum Blur
    {
        BLUR_OFF,
        BLUR_3X3,
        BLUR_5X5;
    }

    public MapData(String name, String mapFileName, String initialCheckpointName, Blur blurMap, V3D northWest,
            float xScale, float yScale, float zScale, int hTexPeriod, int vTexPeriod, Double waterZ)
    {
        this.name = name;
        this.mapFileName = mapFileName;
        this.initialCheckpointName = initialCheckpointName;
        this.blurMap = blurMap;
        this.northWest = northWest;
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
        this.hTexPeriod = hTexPeriod;
        this.vTexPeriod = vTexPeriod;
        this.waterZ = waterZ;
    }

    /** Default terrain constructor. */
    public MapData()
    {
        // name is final and must be assigned before defaults runs, because defaults reads it; with
        // null the image branch is skipped, so mapFileName stays null and the grid is 1 by 1.
        name = null;
        defaults();
    }

    private void defaults()
    {
        // w and h start at one so that northWest comes out at zero when no image is read.
        int w = 1;
        int h = 1;
        if(name != null && (name.endsWith(".png") || name.endsWith(".bmp")) &&
                new File(DIR + name).exists())
        {
            mapFileName = name;
            BufferedImage bi;
            try
            {
                // Only the width and height are kept; flush then releases the decoded image's
                // resources.
                bi = ImageIO.read(new File(DIR + mapFileName));
                w = bi.getWidth();
                h = bi.getHeight();
                bi.flush();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // A failed read clears mapFileName but leaves w and h at one.
                mapFileName = null;
            }
        }
        else mapFileName = null;

        initialCheckpointName = null;

        // Default blur map
        blurMap = Blur.BLUR_3X3;

        // Default scaling
        xScale = 128f;
        yScale = 128f;
        zScale = 5;
        // Centres the grid on the origin: a 257 by 257 image with scale 128 gives -(256 * 128 / 2)
        // = -16384 for both x and y.
        northWest = new V3D(-(w - 1) * xScale / 2, -(h - 1) * yScale / 2, 0);

        // Default texture periodicity
        hTexPeriod = vTexPeriod = 8;

        waterZ = 1600.0;
    }

    /**
     * Given a dimension and a scale, returns a sensible quantity into which that dimension should be partitioned so
     * that the vertices indices stay below 65535 (the maximum value of an unsigned short).
     */
    public static int getGridSize(int dimension, float scale)
    {
        // Starts from a floor that grows with the dimension; 769 is singled out and gets 6.
        int minSize = 1;
        if(dimension >= 1025) minSize = 8;
        else if(dimension == 769) minSize = 6;
        else if(dimension > 384) minSize = 4;
        else if(dimension > 64) minSize = 2;
        // Raises the count until every chunk stays below 65535 steps: dimension 100 with scale
        // 2000 gives 100000 at 2 and 66667 at 3, then 50000 at 4, so 4 is returned.
        while(Math.ceil(dimension * scale / minSize) >= 65535)
            minSize++;
        return minSize;
    }

    @Override
    public boolean equals(Object other)
    {
        // The three name strings go through Calc.equals and waterZ is checked for null explicitly;
        // floats are compared with ==.
        if(other instanceof MapData
                && Calc.equals(name, ((MapData)other).name)
                && Calc.equals(mapFileName, ((MapData)other).mapFileName)
                && Calc.equals(initialCheckpointName, ((MapData)other).initialCheckpointName)
                && blurMap.equals(((MapData)other).blurMap)
                && northWest.equals(((MapData)other).northWest)
                && xScale == ((MapData)other).xScale
                && yScale == ((MapData)other).yScale
                && zScale == ((MapData)other).zScale
                && hTexPeriod == ((MapData)other).hTexPeriod
                && vTexPeriod == ((MapData)other).vTexPeriod
                && (waterZ == null ? ((MapData)other).waterZ == null : waterZ.equals(((MapData)other).waterZ)))
        {
            return true;
        }
        else return false;
    }

    @Override
    public String toString()
    {
        return name + "(" + mapFileName + ")";
    }
}
