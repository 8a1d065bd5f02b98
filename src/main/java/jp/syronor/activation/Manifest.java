package jp.syronor.activation;

public final class Manifest {
	public static final class permission {
		/**
		 * Permission name constant; same string as syronor.tsuburaya.niwasaki.Manifest.
		 */
		public static final String C2D_MESSAGE = "syronor.tsuburaya.niwasaki.kemcosupportlibraly.permission.C2D_MESSAGE";
	}
}
