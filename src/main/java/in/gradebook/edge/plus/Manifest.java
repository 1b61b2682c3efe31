/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant.
 */
package in.gradebook.edge.plus;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "in.gradebook.edge.plus.permission.C2D_MESSAGE";
	}
}
