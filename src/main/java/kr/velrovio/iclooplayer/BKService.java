/*
 * A service that inherits all its behaviour from BKFirebaseMessageService and adds only a log tag.
 */
package kr.velrovio.iclooplayer;

import kr.velrovio.tools.BKFirebaseMessageService;

public class BKService extends BKFirebaseMessageService {
    private static final String TAG = BKService.class.getSimpleName();
}
