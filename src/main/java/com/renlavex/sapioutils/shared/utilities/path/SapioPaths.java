/*
 * Turns path strings and URIs into NIO Path objects. Schemes with a registered provider (the
 * file-bridge one and the FTP one) go to that provider, and every other scheme goes to the default
 * Paths.get. get(String) first normalizes its text into a URI and then hands off to get(URI), so
 * both entry points share the same scheme lookup. The provider table is filled once when the class
 * initializes; the two credential helpers URL-encode and decode text in UTF-8.
 */
package com.renlavex.sapioutils.shared.utilities.path;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.renlavex.filebridge.shared.keyfile.FileBridgeKeyFileUtils;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.path.filebridge.BridgeFileSystemProvider;
import com.renlavex.sapioutils.shared.utilities.path.filebridge.FileBridgeResources;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.FtpFileSystemProvider;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.commonsnetimpl.CommonsNetFtpAgentFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SapioPaths {

    /**
     * Keyed by each provider's own getScheme() value, so a later put with the same scheme would
     * replace the earlier entry.
     */
    private static Map<String, FileSystemProvider> REGISTERED_PROVIDERS = new ConcurrentHashMap<>();
    static {
        try {
            BridgeFileSystemProvider bridgeFsp = new BridgeFileSystemProvider(
                    FileBridgeResources.getConnectionInfoManager(),
                    FileBridgeKeyFileUtils.calculateAccountAppNameToken(ResourceLoader.getAccountDirectory().getName(), ResourceLoader.getAppDirectory().getName()));
            REGISTERED_PROVIDERS.put(bridgeFsp.getScheme(), bridgeFsp);

            FtpFileSystemProvider ftpFsp = new FtpFileSystemProvider(new CommonsNetFtpAgentFactory());
            REGISTERED_PROVIDERS.put(ftpFsp.getScheme(), ftpFsp);
        } catch (Throwable t) {
            // Any failure while building a provider is rethrown unchecked, so the static
            // initializer fails and the class cannot be used at all.
            throw Throwables.propagate(t);
        }
    }

    public static Path get(String path) {
        try {
            if (path == null) {
                return null;
            }

            // Backslashes become forward slashes so Windows-style input splits on '/' in the steps
            // below.
            path = path.replace('\\', '/');

            String scheme = "file";
            int schemeIdx = path.indexOf("://");
            if (schemeIdx >= 0) {
                scheme = path.substring(0, schemeIdx);
            } else {
                if (File.separatorChar == '\\') {
                    path = "file:///" + path;
                } else {
                    path = "file://" + new File(path).getAbsolutePath();
                }
            }

            // Hostname handling
            String pathNoScheme = path.substring(path.indexOf("://")+3);
            // A bare host, as in "ftp://host", has the root path.
            if (pathNoScheme.indexOf('/') < 0) {
                pathNoScheme += "/";
            }
            String authority = Strings.emptyToNull(pathNoScheme.substring(0, pathNoScheme.indexOf('/')).trim());
            String uriPath = Strings.nullToEmpty(pathNoScheme.substring(pathNoScheme.indexOf('/')).trim());

            return get(new URI(scheme, authority, uriPath, null, null));
        } catch (Throwable t) {
            // The message shows the string after normalization and prefixing, which can differ
            // from the caller's input.
            throw new RuntimeException("Failed to parse path (" + path + ")", t);
        }
    }

    public static Path get(URI uri) {
        if (uri == null) {
            return null;
        }

        // ConcurrentHashMap rejects null keys, so a URI with no scheme makes this lookup throw
        // NullPointerException instead of reaching Paths.get.
        FileSystemProvider registeredProvider = REGISTERED_PROVIDERS.get(uri.getScheme());
        if (registeredProvider != null) {
            return registeredProvider.getPath(uri);
        } else {
            return Paths.get(uri);
        }
    }

    /**
     * Encoding a credential before placing it in a path string keeps a '/' inside it from ending
     * the authority early when get(String) splits on the first '/'.
     */
    public static String encodeUsernameOrPassword(String usernameOrPassword) throws UnsupportedEncodingException {
        return URLEncoder.encode(usernameOrPassword, "UTF-8");
    }

    public static String decodeUsernameOrPassword(String usernameOrPasswordEncoded) throws UnsupportedEncodingException {
        return URLDecoder.decode(usernameOrPasswordEncoded, "UTF-8");
    }

}
