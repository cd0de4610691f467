package obraro.drawing.objects;

import java.awt.Point;

public class BoundaryCluster {

	private final Point[] points;

	public BoundaryCluster(Point[] points) {
		this.points = points;
	}

	/**
	 * @return the points of the boundary
	 */
	public Point[] getPoints() {
		return points;
	}

}
