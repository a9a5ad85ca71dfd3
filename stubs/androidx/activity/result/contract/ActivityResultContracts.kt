// Stand-in for androidx.activity.result.contract.ActivityResultContracts.
package androidx.activity.result.contract

class ActivityResultContracts {
    /** Starts the launched Intent as is; its result comes back as an ActivityResult. */
    class StartActivityForResult
}
