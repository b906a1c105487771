package mechanics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import util.V3D;

/**
 * A horizontal grid of width x height square cells, the lower corner of cell (0,0) at pos, for
 * walking and seeing in a boss arena. Cells hold Squares; a cell without one is open, and
 * everything outside the grid is blocked.
 * <p>
 * Directions follow the angle convention of the entities, where angle a points along
 * (cos a, -sin a): direction 0 is +x, 1 is -y, 2 is -x and 3 is +y, a quarter turn each.
 */
public class Grid {
	
	public enum SquareType {
		OPEN, BLOCKED
	}
	
	/**
	 * The content of a cell. One Square may fill many cells.
	 */
	public class Square {
		public final SquareType type;
		
		public Square(SquareType type) {
			this.type = type;
		}
		
		/**
		 * @return Whether the square cannot be entered moving in the direction (dx, dy).
		 */
		public boolean isImpassableFrom(byte dx, byte dy) {
			return type == SquareType.BLOCKED;
		}
	}
	
	/** Cell offsets of the four directions. */
	public static final int[] xNeighbours4 = {1, 0, -1, 0};
	public static final int[] yNeighbours4 = {0, -1, 0, 1};
	/** Cell offsets of the eight directions: the four above, then the diagonals. */
	private static final int[] xNeighbours8 = {1, 0, -1, 0, 1, -1, -1, 1};
	private static final int[] yNeighbours8 = {0, -1, 0, 1, -1, -1, 1, 1};
	
	/** The lower corner of cell (0,0); its z is the floor height. */
	public final V3D pos;
	/** The size of a cell. */
	public final float xScale, yScale;
	/** A path only goes through cells where a clearance x clearance block of cells is open. */
	private final int clearance;
	private final int width, height;
	private final Square[][] squares;
	private final Square outside;
	
	public Grid(V3D pos, float xScale, float yScale, int clearance, int width, int height) {
		this.pos = pos;
		this.xScale = xScale;
		this.yScale = yScale;
		this.clearance = clearance;
		this.width = width;
		this.height = height;
		this.squares = new Square[width][height];
		this.outside = new Square(SquareType.BLOCKED);
	}
	
	/**
	 * @return The index of the four directions nearest to the angle.
	 */
	public static int getDir4(double angle) {
		int d = (int)Math.round(angle / (Math.PI / 2)) % 4;
		return d < 0 ? d + 4 : d;
	}
	
	/**
	 * @return The index of the four directions nearest to the horizontal part of the vector.
	 */
	public static int getDir4(V3D dir) {
		return getDir4(Math.atan2(-dir.y(), dir.x()));
	}
	
	public void setSquare(int x, int y, Square square) {
		squares[x][y] = square;
	}
	
	private Square square(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return outside;
		return squares[x][y];
	}
	
	private boolean isOpen(int x, int y, int dx, int dy) {
		Square s = square(x, y);
		return s == null || !s.isImpassableFrom((byte)dx, (byte)dy);
	}
	
	/**
	 * @return The square at the position, an open one for an empty cell, or a blocked one outside
	 *         the grid.
	 */
	public Square getGridSquare(double x, double y) {
		int[] p = getGridPoint(x, y);
		Square s = square(p[0], p[1]);
		return s == null ? new Square(SquareType.OPEN) : s;
	}
	
	/**
	 * @return The cell {x, y} that contains the position.
	 */
	public int[] getGridPoint(V3D position) {
		return getGridPoint(position.x(), position.y());
	}
	
	private int[] getGridPoint(double x, double y) {
		return new int[] {(int)Math.floor((x - pos.x()) / xScale), (int)Math.floor((y - pos.y()) / yScale)};
	}
	
	/**
	 * @return The lower corner of the cell that contains (x, y), at floor height. Add half a cell
	 *         for its centre.
	 */
	public V3D getSnappedLocation(double x, double y) {
		int[] p = getGridPoint(x, y);
		return new V3D(pos.x() + p[0] * xScale, pos.y() + p[1] * yScale, pos.z());
	}
	
	private V3D getCenter(int x, int y) {
		return new V3D(pos.x() + (x + 0.5) * xScale, pos.y() + (y + 0.5) * yScale, pos.z());
	}
	
	/**
	 * @return How many open cells follow the cell in the direction, before a blocked cell or the
	 *         edge of the grid.
	 */
	public int getGridDistanceToEnd(int[] point, int dir) {
		int dx = xNeighbours4[dir], dy = yNeighbours4[dir];
		int n = 0;
		int x = point[0] + dx, y = point[1] + dy;
		while (isOpen(x, y, dx, dy)) {
			n++;
			x += dx;
			y += dy;
		}
		return n;
	}
	
	private boolean isWalkable(int x, int y, int dx, int dy) {
		int lo = -(clearance - 1) / 2;
		for (int i = lo; i < lo + clearance; i++)
			for (int j = lo; j < lo + clearance; j++)
				if (!isOpen(x + i, y + j, dx, dy))
					return false;
		return true;
	}
	
	/**
	 * Finds a shortest path of cells with A*.
	 * @param diagonal Whether the path may also step diagonally, between two open cells.
	 * @return The centres of the cells from the one at from to the one at to, or null if the goal
	 *         cell cannot be reached.
	 */
	public V3D[] findPath(V3D from, V3D to, boolean diagonal) {
		int[] start = getGridPoint(from), goal = getGridPoint(to);
		if (goal[0] < 0 || goal[1] < 0 || goal[0] >= width || goal[1] >= height || !isWalkable(goal[0], goal[1], 0, 0))
			return null;
		int startX = Math.max(0, Math.min(width - 1, start[0])), startY = Math.max(0, Math.min(height - 1, start[1]));
		int n = diagonal ? 8 : 4;
		double[] cost = new double[width * height];
		Arrays.fill(cost, Double.POSITIVE_INFINITY);
		int[] previous = new int[width * height];
		boolean[] done = new boolean[width * height];
		// Entries are {estimated total cost, cell}; a cell may be queued more than once, and only
		// its cheapest entry counts.
		PriorityQueue<double[]> open = new PriorityQueue<double[]>(16, new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				return Double.compare(a[0], b[0]);
			}
		});
		int s = startX + startY * width, g = goal[0] + goal[1] * width;
		cost[s] = 0;
		previous[s] = -1;
		open.add(new double[] {estimate(startX, startY, goal), s});
		while (!open.isEmpty()) {
			int c = (int)open.poll()[1];
			if (done[c])
				continue;
			done[c] = true;
			if (c == g)
				break;
			int cx = c % width, cy = c / width;
			for (int d = 0; d < n; d++) {
				int dx = xNeighbours8[d], dy = yNeighbours8[d];
				int nx = cx + dx, ny = cy + dy;
				if (nx < 0 || ny < 0 || nx >= width || ny >= height || !isWalkable(nx, ny, dx, dy))
					continue;
				// A diagonal step must not cut the corner of a blocked cell.
				if (dx != 0 && dy != 0 && (!isWalkable(cx + dx, cy, dx, 0) || !isWalkable(cx, cy + dy, 0, dy)))
					continue;
				int next = nx + ny * width;
				double stepCost = (dx != 0 && dy != 0) ? Math.sqrt(2) : 1;
				if (!done[next] && cost[c] + stepCost < cost[next]) {
					cost[next] = cost[c] + stepCost;
					previous[next] = c;
					open.add(new double[] {cost[next] + estimate(nx, ny, goal), next});
				}
			}
		}
		if (!done[g])
			return null;
		ArrayList<V3D> path = new ArrayList<V3D>();
		for (int c = g; c != -1; c = previous[c])
			path.add(0, getCenter(c % width, c / width));
		return path.toArray(new V3D[path.size()]);
	}
	
	private static double estimate(int x, int y, int[] goal) {
		return Math.hypot(x - goal[0], y - goal[1]);
	}
	
	/**
	 * Follows a horizontal ray from the position in the direction of the angle to the first
	 * blocked cell or the edge of the grid.
	 * @return The point where the ray leaves the open cells, at the height of from; from itself if
	 *         it is not in an open cell.
	 */
	public V3D rayCast(V3D from, double angle) {
		double dirX = Math.cos(angle), dirY = -Math.sin(angle);
		int[] c = getGridPoint(from);
		if (!isOpen(c[0], c[1], 0, 0))
			return from.clone();
		// Walks the cells the ray passes, always into the one whose border it reaches first.
		double rx = (from.x() - pos.x()) / xScale, ry = (from.y() - pos.y()) / yScale;
		double vx = dirX / xScale, vy = dirY / yScale;
		int stepX = vx > 0 ? 1 : -1, stepY = vy > 0 ? 1 : -1;
		double tDeltaX = vx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / vx);
		double tDeltaY = vy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / vy);
		double tMaxX = vx == 0 ? Double.POSITIVE_INFINITY : ((vx > 0 ? c[0] + 1 : c[0]) - rx) / vx;
		double tMaxY = vy == 0 ? Double.POSITIVE_INFINITY : ((vy > 0 ? c[1] + 1 : c[1]) - ry) / vy;
		int x = c[0], y = c[1];
		double t;
		while (true) {
			if (tMaxX < tMaxY) {
				t = tMaxX;
				x += stepX;
				tMaxX += tDeltaX;
				if (!isOpen(x, y, stepX, 0))
					break;
			} else {
				t = tMaxY;
				y += stepY;
				tMaxY += tDeltaY;
				if (!isOpen(x, y, 0, stepY))
					break;
			}
		}
		return new V3D(from.x() + dirX * t, from.y() + dirY * t, from.z());
	}
}
