package geo;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns grid coordinates of a projection (the travel planner's "rt90_2.5_gon_v", Swedish RT90
 * 2.5 gon V, EPSG:3021) into WGS84 latitude and longitude.
 */
public class CoordinateTransformer {

	/** Projection names used by the app, and the EPSG code each stands for. */
	private static final Map<String, String> PROJECTIONS = new HashMap<String, String>();
	static {
		PROJECTIONS.put("rt90_2.5_gon_v", "EPSG:3021");
	}

	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	/** Parsed systems, shared: reading one from the EPSG list is slow. */
	private static final Map<String, CoordinateReferenceSystem> SYSTEMS = new HashMap<String, CoordinateReferenceSystem>();

	private CoordinateTransform transform;

	/**
	 * Sets the projection of the coordinates given to convert: a name from the app
	 * ("rt90_2.5_gon_v") or an EPSG code such as "EPSG:3021".
	 */
	public void setProjection(String projection) {
		String code = PROJECTIONS.containsKey(projection) ? PROJECTIONS.get(projection) : projection;
		transform = new CoordinateTransformFactory().createTransform(system(code), system("EPSG:4326"));
	}

	private static synchronized CoordinateReferenceSystem system(String code) {
		CoordinateReferenceSystem crs = SYSTEMS.get(code);
		if (crs == null) {
			crs = CRS_FACTORY.createFromName(code);
			SYSTEMS.put(code, crs);
		}
		return crs;
	}

	/**
	 * Converts a grid point given as the projection's x (northing) and y (easting), the way the
	 * server names them, and returns {latitude, longitude}.
	 */
	public double[] convert(double x, double y) {
		if (transform == null) {
			throw new IllegalStateException("setProjection must be called before convert");
		}
		ProjCoordinate result = new ProjCoordinate();
		transform.transform(new ProjCoordinate(y, x), result);
		return new double[] { result.y, result.x };
	}
}
