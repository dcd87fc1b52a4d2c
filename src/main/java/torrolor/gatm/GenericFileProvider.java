package torrolor.gatm;

import android.support.v4.content.FileProvider;

/**
 * Content URIs for shared and attached memes come from this class under the "torrolor.gatm.provider"
 * authority.
 */
public class GenericFileProvider extends FileProvider {
}
