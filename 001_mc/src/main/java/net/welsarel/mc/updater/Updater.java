/*
 * Declares an abstract updater whose single update call reports its outcome as an UpdateResult.
 * That result pairs an UpdateResultCode with a file size and an optional version string.
 * UpdateResultCode lists the outcomes: success, no update, an available update, and six distinct
 * failure kinds.
 */
package net.welsarel.mc.updater;

import org.jetbrains.annotations.Nullable;

public abstract class Updater {
    /**
     * releaseonly, onlycheck, announce and lastannounced are passed through to the implementing class;
     * lastannounced may be null.
     */
    public abstract UpdateResult update(boolean releaseonly, boolean onlycheck, boolean announce, @Nullable String lastannounced);

    public static class UpdateResult {
        public final UpdateResultCode code;
        public final long fileSize;
        /**
         * May be null, as the annotation on both the field and the constructor parameter allows.
         */
        @Nullable public final String versionString;

        /**
         * Stores the three values as given, without checks; the fields are final, so a result
         * cannot change after construction.
         */
        public UpdateResult(final UpdateResultCode code, final long fileSize, final @Nullable String versionString) {
            this.code = code;
            this.fileSize = fileSize;
            this.versionString = versionString;
        }
    }

    public static enum UpdateResultCode {
        SUCCESS,
        NO_UPDATE,
        FAIL_DOWNLOAD,
        FAIL_SERVICE,
        FAIL_BAD_FORMAT,
        FAIL_BAD_CONFIG,
        FAIL_NAMING_CONFLICT,
        FAIL_IO_ERROR,
        UPDATE_AVAILABLE
    }
}
