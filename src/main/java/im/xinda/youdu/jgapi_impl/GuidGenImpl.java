/*
 * Creates each id as a random UUID in its 36-character hyphenated string form.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.GuidGen;

import java.util.UUID;

public class GuidGenImpl extends GuidGen {

    @Override
    public String Create() {
        return UUID.randomUUID().toString();
    }
}
