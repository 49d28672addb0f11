package in.wellenix.sellqwik.luxus;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated permission name, prefixed with this app's package.
         */
        public static final String C2D_MESSAGE="in.wellenix.sellqwik.luxus.permission.C2D_MESSAGE";
    }
}
