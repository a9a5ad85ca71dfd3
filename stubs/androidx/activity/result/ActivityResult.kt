// Stand-in for androidx.activity.result.ActivityResult: what a launched activity hands back.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
