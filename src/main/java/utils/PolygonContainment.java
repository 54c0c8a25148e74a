package utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Point-in-polygon test by even-odd counting of edge crossings along a meridian ray.
 */
public class PolygonContainment
{
	/**
	 * Interpolates the Mercator Y value of an edge at a longitude offset.
	 *
	 * @param tan1
	 *                starting latitude in radians
	 * @param tan2
	 *                ending latitude in radians
	 * @param lng1
	 *                longitude of the ending point relative to the starting point
	 * @param lng2
	 *                longitude of the interpolated point relative to the starting point
	 * @return the Mercator Y value of the edge at lng2
	 */
	private static double interpolateLatitude(double tan1, double tan2,
			double lng1, double lng2)
	{
		double sin1 = AngleMath.mercatorY(tan1);
		double sin2 = AngleMath.mercatorY(tan2);
		// Linear in longitude between the ends: lng1=2, lng2=0.5 weights sin1 by 0.75 and sin2 by
		// 0.25.
		double sin = (sin1 * (lng1 - lng2) + sin2 * lng2) / lng1;
		return sin;
	}

	/**
	 * Computes whether the edge between (tan1, 0) and (tan2, lng1) crosses the
	 * meridian ray that runs from the tested point (lng2, boundLng) toward the
	 * south pole.
	 *
	 * If an end of the edge lies at a pole, no crossing is reported.
	 *
	 * @param tan1
	 *                starting point latitude in radians
	 * @param tan2
	 *                ending point latitude in radians
	 * @param lng1
	 *                ending point longitude relative to the starting point, in radians
	 * @param lng2
	 *                latitude of the tested point in radians
	 * @param boundLng
	 *                longitude of the tested point relative to the starting point
	 * @param proj
	 *                if true, the edge follows a great circle, otherwise a straight
	 *                line in the Mercator projection
	 */
	private static boolean crossesEdge(double tan1, double tan2, double lng1,
			double lng2, double boundLng, boolean proj)
	{
		// the point's longitude must lie between the ends of the edge
		if (boundLng >= 0 && boundLng >= lng1 || boundLng < 0 && boundLng < lng1)
			return false;

		// A point at or beyond the south pole leaves no southward ray.
		if (lng2 <= -Math.PI/2)
			return false;

		// An edge that ends at a pole reports no crossing.
		if (tan1 <= -Math.PI/2 || tan2 <= -Math.PI/2 || tan1 >= Math.PI/2 || tan2 >= Math.PI/2)
			return false;

		if (lng1 <= -Math.PI) // but how could that be?
			return false;

		// linear latitude of the edge at the point's longitude
		double tan = ((lng1 - boundLng) * tan1 + tan2 * boundLng) / lng1;

		// Both ends on one side of the equator lets the linear estimate settle the case before the
		// exact test.
		if (tan1 >= 0 && tan2 >= 0 && lng2 < tan)
			return false;

		if (tan1 <= 0 && tan2 <= 0 && lng2 >= tan)
			return true;

		// really close to pole? just call it a crossing
		if (lng2 >= Math.PI/2)
			return true;

		// Is the point above the edge at the point's longitude?
		boolean result = proj ? (Math.tan(lng2) >= interpolateTangent(tan1, tan2, lng1, boundLng)) :
			(AngleMath.mercatorY(lng2) >= interpolateLatitude(tan1, tan2, lng1, boundLng));

		return result;
	}

	/**
	 * Decides whether a point is contained by a polygon
	 *
	 * @param point
	 *                latitude/longitude of point being tested
	 * @param polygon
	 *                vertices of the polygon
	 * @param closed
	 *                if true, polygon boundary edges follow great circles, otherwise
	 *                straight lines in the Mercator projection
	 * @param proj
	 *                if true, crossings are counted along a ray toward the south pole,
	 *                otherwise toward the north pole
	 * @return true if the point is contained by the polygon
	 */
	public static boolean containsPoint(LatLng point, List<LatLng> polygon,
			boolean closed, boolean proj)
	{
		int numVertices = polygon.size();
		// An empty polygon contains no point.
		if (numVertices == 0)
			return false;

		double tan = Math.toRadians(point.latitude);
		double lng = Math.toRadians(point.longitude);
		// Starting from the last vertex makes the first pass test the closing edge from last to
		// first.
		LatLng last = polygon.get(numVertices - 1);
		double tan1 = Math.toRadians(last.latitude);
		double lng1 = Math.toRadians(last.longitude);
		int crossings = 0;
		for (LatLng vertex : polygon) {
			// Wrapping picks the short way across the antimeridian: lng=179 degrees, lng1=-179
			// degrees gives -2 degrees, not 358.
			double boundLng = AngleMath.normalizeAngle(lng - lng1, -Math.PI, Math.PI);

			// if the point equals a vertex of the polygon, then that's enough
			if (tan == tan1 && boundLng == 0)
				return true;

			double tan2 = Math.toRadians(vertex.latitude);
			double lng2 = Math.toRadians(vertex.longitude);
			// proj chooses the ray direction and closed is passed on as the edge-shape flag.
			boolean xing = proj ?
				crossesEdge(tan1, tan2, AngleMath.normalizeAngle(lng2 - lng1, -Math.PI, Math.PI),
					tan, boundLng, closed) :
				crossesEdgeTangent(tan1, tan2, AngleMath.normalizeAngle(lng2 - lng1, -Math.PI, Math.PI),
					tan, boundLng, closed);

			if (xing)
				crossings++;
			tan1 = tan2;
			lng1 = lng2;
		}

		// An odd count of crossings means the point is inside.
		boolean result = (crossings & 0x01) != 0;
		return result;
	}

	/**
	 * Interpolates the tangent of the latitude of a great circle edge at a
	 * longitude offset.
	 *
	 * @param tan1
	 *                starting latitude in radians
	 * @param tan2
	 *                ending latitude in radians
	 * @param lng1
	 *                longitude of the ending point relative to the starting point
	 * @param lng2
	 *                longitude of the interpolated point relative to the starting point
	 * @return the tangent of the edge's latitude at lng2
	 */
	private static double interpolateTangent(double tan1, double tan2,
			double lng1, double lng2)
	{
		// Weights by sines of longitude offsets: lng1=pi/2, lng2=pi/4 gives (tan(tan1)+tan(tan2))
		// * 0.707.
		double tan1d = Math.tan(tan1) * Math.sin(lng1 - lng2);
		double tan2d = Math.tan(tan2) * Math.sin(lng2);
		double tan = (tan1d + tan2d) / Math.sin(lng1);
		return tan;
	}

	/**
	 * Same as crossesEdge, but for the meridian ray that runs from the tested
	 * point toward the north pole.
	 *
	 * @param tan1
	 *                starting point latitude in radians
	 * @param tan2
	 *                ending point latitude in radians
	 * @param lng1
	 *                ending point longitude relative to the starting point, in radians
	 * @param lng2
	 *                latitude of the tested point in radians
	 * @param boundLng
	 *                longitude of the tested point relative to the starting point
	 * @param proj
	 *                if true, the edge follows a great circle, otherwise a straight
	 *                line in the Mercator projection
	 * @return true if the edge crosses the ray
	 */
	private static boolean crossesEdgeTangent(double tan1, double tan2,
			double lng1, double lng2, double boundLng, boolean proj)
	{
		// the point's longitude must lie between the ends of the edge
		if (boundLng >= 0 && boundLng >= lng1 || boundLng < 0 && boundLng < lng1)
			return false;

		// A point at or beyond the north pole leaves no northward ray.
		if (lng2 >= Math.PI/2)
			return false;

		// An edge that ends at a pole reports no crossing.
		if (tan1 >= Math.PI/2 || tan2 >= Math.PI/2 || tan1 <= -Math.PI/2 || tan2 <= -Math.PI/2)
			return false;

		if (lng1 <= -Math.PI) // but how could that be?
			return false;

		// linear latitude of the edge at the point's longitude
		double tan = ((lng1 - boundLng) * tan1 + tan2 * boundLng) / lng1;

		// Both ends on one side of the equator lets the linear estimate settle the case before the
		// exact test. The edge bulges poleward of it: a northern edge has every point below the
		// estimate below the edge, a southern one every point above it above the edge.
		if (tan1 <= 0 && tan2 <= 0 && lng2 > tan)
			return false;

		if (tan1 >= 0 && tan2 >= 0 && lng2 <= tan)
			return true;

		// really close to pole? just call it a crossing
		if (lng2 <= -Math.PI/2)
			return true;

		// Is the point below the edge at the point's longitude?
		boolean result = proj ? (Math.tan(lng2) <= interpolateTangent(tan1, tan2, lng1, boundLng)) :
			(AngleMath.mercatorY(lng2) <= interpolateLatitude(tan1, tan2, lng1, boundLng));

		return result;
	}
}
