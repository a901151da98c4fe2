package com.obvizo.v2.core.data.images.models

import kotlinx.coroutines.Job

/** Set on an image view under R.id.GBImageRequestTag: the request it shows now. */
class GBImageRequestTag(val mJob: Job, val mTag: String?)
