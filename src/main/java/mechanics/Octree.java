package mechanics;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;

import util.IterableIterator;
import util.V3D;

/**
 * Octrees are used for efficient spatial partitioning of objects within a box.
 * <p>
 * Members whose bounds touch all eight sectors of a node are stored at that node; all others are passed down to
 * the children of the sectors they touch, so a member may appear in several children.
 * 
 * @param <T>
 *            class type for members of the Octree.
 */
public class Octree<T extends AABB>
{
    // Flags
    private static final byte LEFT_MASK = 8;
    /**
     * Bits 1, 2 and 4 mark the upper half (at or above center) on x, y and z, and together they
     * form the child index 0 to 7. Bits 8, 16 and 32 mark the lower halves and are used only in
     * query masks.
     */
    private static final byte RIGHT_MASK = 1;
    private static final byte UP_MASK = 16;
    private static final byte DOWN_MASK = 2;
    private static final byte LOW_MASK = 32;
    private static final byte HIGH_MASK = 4;

    // Masks
    private static final byte LUL_MASK = (byte)(LEFT_MASK | UP_MASK | LOW_MASK);
    private static final byte LUR_MASK = (byte)(RIGHT_MASK | UP_MASK | LOW_MASK);
    private static final byte LDL_MASK = (byte)(LEFT_MASK | DOWN_MASK | LOW_MASK);
    private static final byte LDR_MASK = (byte)(RIGHT_MASK | DOWN_MASK | LOW_MASK);

    private static final byte HUL_MASK = (byte)(LEFT_MASK | UP_MASK | HIGH_MASK);
    private static final byte HUR_MASK = (byte)(RIGHT_MASK | UP_MASK | HIGH_MASK);
    private static final byte HDL_MASK = (byte)(LEFT_MASK | DOWN_MASK | HIGH_MASK);
    private static final byte HDR_MASK = (byte)(RIGHT_MASK | DOWN_MASK | HIGH_MASK);

    /**
     * Indexed by child index, so entry i holds exactly the three half bits of sector i. A query
     * visits child i only when its mask contains all three.
     */
    private static final byte[] SECTOR_MASKS = {
            LUL_MASK,
            LUR_MASK,
            LDL_MASK,
            LDR_MASK,

            HUL_MASK,
            HUR_MASK,
            HDL_MASK,
            HDR_MASK
    };

    /**
     * Child i has center + offset * size / 2, and size halves at each level, so size acts as a
     * half-extent. With center 0 and size 100, child 7 has center (50, 50, 50) and covers 0 to 100
     * on each axis.
     */
    private static final V3D[] SECTOR_OFFSETS = {
            new V3D(-1, -1, -1),
            new V3D(1, -1, -1),
            new V3D(-1, 1, -1),
            new V3D(1, 1, -1),


            new V3D(-1, -1, 1),
            new V3D(1, -1, 1),
            new V3D(-1, 1, 1),
            new V3D(1, 1, 1)
    };

    private final int level;
    private final int maxLevel;
    private final V3D size;
    private final V3D center;
    private final Octree<T>[] children;
    private final ArrayList<T> members;

    /**
     * Level counts from 0. A maxLevel of 0 gives a single leaf holding every member.
     */
    public Octree(ArrayList<T> members, V3D center, V3D size, int maxLevel)
    {
        this(members, center, size, 0, maxLevel);
    }

    protected Octree(ArrayList<T> members, V3D center, V3D size, int level, int maxLevel)
    {
        this.center = center;
        this.size = size;
        this.level = level;
        this.maxLevel = maxLevel;

        // A member whose box straddles the center on all three axes stays at this node. Any other
        // member is added to every sector its box touches. Children exist only for sectors that
        // received members; the other entries are null.
        if(level < maxLevel)
        {
            @SuppressWarnings("unchecked")
            ArrayList<T>[] subMembers = (ArrayList<T>[])Array.newInstance(ArrayList.class, 8);
            for(int i = 0; i < 8; i++)
                subMembers[i] = new ArrayList<T>();

            this.members = new ArrayList<T>();
            LinkedHashSet<Byte> inds;
            for(T t : members)
            {
                inds = computeIndices(t);
                if(inds.size() == 8)
                    this.members.add(t);
                else for(Byte i : inds)
                    subMembers[i].add(t);
            }

            @SuppressWarnings("unchecked")
            Octree<T>[] children = (Octree<T>[])Array.newInstance(getClass(), 8);
            this.children = children;

            V3D subSize = size.clone().multiply(0.5);
            for(int i = 0; i < 8; i++)
                if(!subMembers[i].isEmpty())
                    children[i] = new Octree<T>(subMembers[i],
                            SECTOR_OFFSETS[i].clone().multiply(subSize.x(), subSize.y(), subSize.z()).add(center),
                            subSize, level + 1, maxLevel);
        }
        else
        {
            // Leaf: has no children and keeps all given members. Set final fields.
            this.members = members;
            this.children = null;
        }
    }

    /**
     * Note that the value returned is <b>not</b> one of the objects contained in this Octree<T>, but
     * rather an Iterator, and is therefore an Iterable<T>.
     * 
     * @param pos
     *            3d center of the cubular region your wish members returned from
     * @param scale
     *            defines the range of the cube, the plus or minus value about the center
     * @return an iterator for the objects lying in the intersection between this Octree and a cube
     *         as defined above.
     */
    public IterableIterator<T> getIterator(V3D pos, double scale)
    {
        return getIterator(pos, scale, scale, scale);
    }

    /**
     * Note that the value returned is <b>not</b> one of the objects contained in this Octree<T>, but
     * rather an Iterator, and is therefore an Iterable<T>.
     * 
     * @param pos
     *            3d center of the cubular region your wish members returned from
     * @param xScale
     *            defines the range along the x-components of said cube
     * @param yScale
     *            defines the range along the y-components of said cube
     * @param zScale
     *            defines the range along the z-components of said cube
     * @return an iterator for the objects lying in the intersection between this Octree and a cube
     *         as defined above.
     */
    public IterableIterator<T> getIterator(V3D pos, double xScale, double yScale, double zScale)
    {
        // Each matching member is returned once, even when several nodes hold it, because the
        // visited set tracks what was returned. next() after the end returns null instead of
        // throwing.
        return new IterableIterator<T>()
        {
            // Full description of class: Returns an iterator over said intersection

            HashSet<T> visited = new HashSet<T>(); // Set of all T's visited so far
            T currentTerrain, nextTerrain;
            Queue<Octree<T>> recursion; // Queue used in searching for intersecting members
            Octree<T> currentTerrainsOctree, nextTerrainsOctree; // Contains the current and
            // next members
            int currentPosition; // Position in nextTerrainsOctree of the next entry

            {
                recursion = new LinkedList<Octree<T>>();
                // Nodes are queued in pre-order: a node first, then its children in index order.
                // Nodes with no members of their own are skipped.
                Octree.this.putNonEmpty(recursion, pos, xScale, yScale, zScale);
                nextTerrainsOctree = recursion.poll();
                currentPosition = 0;
                currentTerrain = null;
                // Fills nextTerrain before the first call, so hasNext is correct straight away.
                computeNext(); // Initialize
            }

            @Override
            public boolean hasNext()
            {
                if(nextTerrain != null)
                    return true;
                else return false;
            }

            private void computeNext()
            {
                // Advance to the next terrain's position and store the terrain in nextTerrain

                // If the next position is at the end of that octree's list, move to next octree
                while(nextTerrainsOctree != null
                        && currentPosition >= nextTerrainsOctree.members.size())
                {
                    // Move to next octree
                    nextTerrainsOctree = recursion.poll();
                    currentPosition = 0;
                }

                // Retrieve the next entry
                if(nextTerrainsOctree == null)
                    nextTerrain = null;
                else
                {
                    T r = nextTerrainsOctree.members.get(currentPosition);
                    currentPosition++;
                    nextTerrain = r;
                }

                // If this terrain has been visited, keep iterating
                if(nextTerrain != null && visited.contains(nextTerrain))
                    computeNext();
                // Otherwise add it, don't iterate, and return
                else visited.add(nextTerrain);
            }

            @Override
            public T next()
            {
                currentTerrain = nextTerrain;
                currentTerrainsOctree = nextTerrainsOctree;
                computeNext();

                return currentTerrain;
            }

            // Removes the current member only from the node it was read from. Other nodes holding
            // the same member keep it; Octree.remove drops every copy.
            @Override
            public void remove()
            {
                if(currentTerrain == null)
                    System.err.println("Warning: Octree Iterator: No current element: Cannot remove null");
                else
                {
                    int index = currentTerrainsOctree.members.indexOf(currentTerrain);
                    if(currentTerrainsOctree.members.remove(currentTerrain)
                            && currentTerrainsOctree == nextTerrainsOctree && index < currentPosition)
                        currentPosition--;
                }
                currentTerrain = null;
            }
        };
    }

    protected void putNonEmpty(Queue<Octree<T>> recursion, V3D pos, double xScale, double yScale, double zScale)
    {
        // Put all intersecting non-empty Octrees from this down
        if(!members.isEmpty()) recursion.offer(this);
        if(children != null)
        {
            // The query box is pos minus to plus the scale on each axis. It uses the same rule as
            // computeIndex: a value equal to center counts as the upper half.
            byte mask = computeMask(pos.x() - xScale, pos.y() - yScale, pos.z() - zScale,
                    pos.x() + xScale, pos.y() + yScale, pos.z() + zScale);
            for(int i = 0; i < 8; i++)
                if((mask & SECTOR_MASKS[i]) == SECTOR_MASKS[i]
                        && children[i] != null)
                    children[i].putNonEmpty(recursion, pos, xScale, yScale, zScale);
        }
    }

    /**
     * Takes the sector of each corner of the member's box. The set then has 1, 2, 4 or 8 entries,
     * and 8 means the box straddles the center on every axis. Movable terrain has its bounds
     * passed through its motion axis; a null axis is replaced by MotionAxis.NONE after a warning.
     */
    private LinkedHashSet<Byte> computeIndices(T t)
    {
        double minimumX, maximumX, minimumY, maximumY, minimumZ, maximumZ;

        if(t instanceof RegisteredTerrain.MovableTerrain)
        // Special handling for movable terrain
        {
            MotionAxis axis = ((RegisteredTerrain.MovableTerrain)t).getMotionAxis();
            if(axis == null)
            {
                System.err.println("Warning: " + t + " has a null motion-axis...");
                axis = MotionAxis.NONE;
            }

            minimumX = axis.getMinimumX(t.getMinimumX());
            maximumX = axis.getMaximumX(t.getMaximumX());
            minimumY = axis.getMinimumY(t.getMinimumY());
            maximumY = axis.getMaximumY(t.getMaximumY());
            minimumZ = axis.getMinimumZ(t.getMinimumZ());
            maximumZ = axis.getMaximumZ(t.getMaximumZ());
        }
        else
        // General case for inert terrain
        {
            minimumX = t.getMinimumX();
            maximumX = t.getMaximumX();
            minimumY = t.getMinimumY();
            maximumY = t.getMaximumY();
            minimumZ = t.getMinimumZ();
            maximumZ = t.getMaximumZ();
        }

        LinkedHashSet<Byte> inds = new LinkedHashSet<Byte>();
        inds.add(computeIndex(minimumX, minimumY, minimumZ));
        inds.add(computeIndex(minimumX, minimumY, maximumZ));
        inds.add(computeIndex(minimumX, maximumY, minimumZ));
        inds.add(computeIndex(minimumX, maximumY, maximumZ));
        inds.add(computeIndex(maximumX, minimumY, minimumZ));
        inds.add(computeIndex(maximumX, minimumY, maximumZ));
        inds.add(computeIndex(maximumX, maximumY, minimumZ));
        inds.add(computeIndex(maximumX, maximumY, maximumZ));
        return inds;
    }

    /**
     * A coordinate equal to the center goes to the upper half on that axis.
     */
    private byte computeIndex(double x, double y, double z)
    {
        byte index = 0;
        if(x >= center.x()) index |= RIGHT_MASK;
        if(y >= center.y()) index |= DOWN_MASK;
        if(z >= center.z()) index |= HIGH_MASK;
        return index;
    }

    private byte computeMask(Double minimumX, Double minimumY, Double minimumZ,
            Double maximumX, Double maximumY, Double maximumZ)
    {
        byte mask = 0;
        if(minimumX < center.x()) mask |= LEFT_MASK;
        if(minimumY < center.y()) mask |= UP_MASK;
        if(minimumZ < center.z()) mask |= LOW_MASK;
        if(maximumX >= center.x()) mask |= RIGHT_MASK;
        if(maximumY >= center.y()) mask |= DOWN_MASK;
        if(maximumZ >= center.z()) mask |= HIGH_MASK;
        return mask;
    }

    @Override
    public String toString()
    {
        StringBuilder chstr = new StringBuilder();
        if(children != null)
            // Generate string for children
            for(Octree<T> c : children)
                if(c != null)
                    chstr.append(c.toString());

        return members.size() + "(" + chstr + ")";
    }

    /**
     * Searches this node and every existing child, because a member may be stored in several
     * places. Returns true if any copy was removed. Children left empty are kept.
     */
    public boolean remove(T t)
    {
        boolean r = false;
        r |= members.remove(t);
        if(children != null)
        {
            for(Octree<T> c : children)
                if(c != null)
                    r |= c.remove(t);
            return r;
        }
        else return r;
    }

    /**
     * A leaf adds directly and never splits. Otherwise missing children are created on demand, and
     * a member may go into several of them.
     */
    public void insert(T t)
    {
        // Base insertion case
        if(children == null)
        {
            members.add(t);
            return;
        }

        LinkedHashSet<Byte> inds = computeIndices(t);
        if(inds.size() != 8)
        {
            // Insert into a child
            for(Byte i : inds)
            {
                if(children[i] == null)
                {
                    ArrayList<T> newList = new ArrayList<T>();
                    V3D subSize = size.clone().multiply(0.5);
                    children[i] = new Octree<T>(newList,
                            SECTOR_OFFSETS[i].clone().multiply(subSize.x(), subSize.y(), subSize.z()).add(center),
                            subSize, level + 1, maxLevel);
                }
                children[i].insert(t);
            }
        }
        else
        // Insert into members
        {
            members.add(t);
        }
    }

    /**
     * True only if no node in the subtree has members; empty child nodes may still exist.
     */
    public boolean isEmpty()
    {
        if(!members.isEmpty()) return false;
        if(children != null)
            for(int i = 0; i < 8; i++)
                if(children[i] != null && !children[i].isEmpty())
                    return false;
        return true;
    }
}
