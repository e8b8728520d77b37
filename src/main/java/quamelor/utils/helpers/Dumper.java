/*
 * Builds readable debug text from objects and requests. dump walks an object recursively, carrying
 * a depth counter and an identity set of the objects on the current path. Leaf values are appended
 * directly; arrays, collections, maps, Bundles and Intents recurse into their elements; plain
 * objects without their own toString recurse into their fields through dumpFields until the depth
 * reaches MAX_DEPTH. Bitmaps and Views get fixed summaries, the View one coming from DumpUtils.
 * TextHelper formats byte counts and curl commands, ReflectionHelper reads one field by name, and
 * DumpUtils summarises views and video files.
 */
package quamelor.utils.helpers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns objects into readable text for debug logs: arrays, collections, maps, Bundles, Intents,
 * Bitmaps, Views and throwables get their own form; any other object uses its own toString, or,
 * when its class has none, its fields by reflection (two levels deep).
 */
public class Dumper {

    /**
     * Depth at which an object without its own toString prints through toString instead of its
     * fields. The top object is depth 0, its fields depth 1 and their fields depth 2, so fields
     * expand for two levels. Arrays, collections, maps, Bundles and Intents never check this limit
     * and expand at any depth.
     */
    private static final int MAX_DEPTH = 2;

    public static String dump(Object object) {
        StringBuilder sb = new StringBuilder();
        // An identity map, so two distinct objects that are equal by equals are not taken for a
        // cycle, and the seen check never calls an object's own equals or hashCode.
        dump(sb, object, 0, new IdentityHashMap<Object, Boolean>());
        return sb.toString();
    }

    private static void dump(StringBuilder sb, Object object, int depth, IdentityHashMap<Object, Boolean> seen) {
        if (object == null) {
            sb.append("null");
            return;
        }
        // Strings, numbers, booleans, characters, enums and classes print their own text and are
        // never put in seen, since nothing inside them is walked.
        if (object instanceof CharSequence || object instanceof Number || object instanceof Boolean
                || object instanceof Character || object instanceof Enum || object instanceof Class) {
            sb.append(object);
            return;
        }
        // A throwable prints its full stack trace, including its causes, as android.util.Log
        // formats it.
        if (object instanceof Throwable) {
            sb.append(android.util.Log.getStackTraceString((Throwable) object));
            return;
        }
        // An object already being dumped higher up is named, not dumped again.
        if (seen.containsKey(object)) {
            // The reference reads like Node@1b6d3586: the simple class name and the identity hash
            // in hex.
            sb.append(object.getClass().getSimpleName()).append("@").append(Integer.toHexString(System.identityHashCode(object)));
            return;
        }
        // Marked before recursing, so a child that points back to this object hits the check
        // above.
        seen.put(object, Boolean.TRUE);
        try {
            // Array.get boxes primitive elements, so an int array {1, 2} prints as [1, 2].
            if (object.getClass().isArray()) {
                int length = Array.getLength(object);
                sb.append('[');
                for (int i = 0; i < length; i++) {
                    if (i > 0) sb.append(", ");
                    dump(sb, Array.get(object, i), depth + 1, seen);
                }
                sb.append(']');
            } else if (object instanceof Collection) {
                // Prints the simple class name and the size before the elements, for example
                // ArrayList(2)[a, b].
                sb.append(object.getClass().getSimpleName()).append("(").append(((Collection) object).size()).append(")[");
                Iterator iterator = ((Collection) object).iterator();
                boolean first = true;
                while (iterator.hasNext()) {
                    if (!first) sb.append(", ");
                    first = false;
                    dump(sb, iterator.next(), depth + 1, seen);
                }
                sb.append(']');
            } else if (object instanceof Map) {
                sb.append('{');
                boolean first = true;
                // Entries follow the map's own iteration order, and keys are dumped like values,
                // so a key that is a plain object also expands.
                for (Object entryObject : ((Map) object).entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObject;
                    if (!first) sb.append(", ");
                    first = false;
                    dump(sb, entry.getKey(), depth + 1, seen);
                    sb.append('=');
                    dump(sb, entry.getValue(), depth + 1, seen);
                }
                sb.append('}');
            } else if (object instanceof Bundle) {
                // A Bundle is not a Map, so it needs its own branch; its string keys are appended
                // as they are.
                Bundle bundle = (Bundle) object;
                sb.append("Bundle{");
                boolean first = true;
                for (String key : bundle.keySet()) {
                    if (!first) sb.append(", ");
                    first = false;
                    sb.append(key).append('=');
                    dump(sb, bundle.get(key), depth + 1, seen);
                }
                sb.append('}');
            } else if (object instanceof Intent) {
                Intent intent = (Intent) object;
                sb.append("Intent{action=").append(intent.getAction())
                        .append(", data=").append(intent.getData())
                        .append(", type=").append(intent.getType())
                        .append(", component=").append(intent.getComponent())
                        .append(", flags=0x").append(Integer.toHexString(intent.getFlags()))
                        .append(", extras=");
                // Extras go through dump, which prints the Bundle branch, or null when the intent
                // has no extras.
                dump(sb, intent.getExtras(), depth + 1, seen);
                sb.append('}');
            } else if (object instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) object;
                // Size, config and byte count are read only from a bitmap that has not been
                // recycled.
                if (bitmap.isRecycled()) {
                    sb.append("Bitmap{recycled}");
                } else {
                    sb.append("Bitmap{").append(bitmap.getWidth()).append('x').append(bitmap.getHeight())
                            .append(", ").append(bitmap.getConfig())
                            .append(", ").append(TextHelper.humanReadableByteCount(bitmap.getByteCount()))
                            .append('}');
                }
            } else if (object instanceof View) {
                sb.append(DumpUtils.dumpViewState((View) object));
            } else if (hasOwnToString(object.getClass()) || depth >= MAX_DEPTH) {
                sb.append(object);
            } else {
                dumpFields(sb, object, depth, seen);
            }
        } finally {
            // Removed on the way out, even when a branch throws, so seen holds only the current
            // path. An object referenced from two siblings is dumped in full both times, and only
            // a real cycle is cut short.
            seen.remove(object);
        }
    }

    /**
     * ClassName{field=value, ...} over the non-static fields of the class and its superclasses.
     */
    private static void dumpFields(StringBuilder sb, Object object, int depth, IdentityHashMap<Object, Boolean> seen) {
        sb.append(object.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Subclass fields come first, then those of each superclass in turn, so a field name
        // hidden by a subclass can appear twice.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields belong to the class rather than the instance, and synthetic fields
                // are not declared in source.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                if (!first) sb.append(", ");
                first = false;
                sb.append(field.getName()).append('=');
                try {
                    // setAccessible lets private fields be read. Any failure prints ? for that one
                    // field, and the remaining fields are still dumped.
                    field.setAccessible(true);
                    dump(sb, field.get(object), depth + 1, seen);
                } catch (Exception e) {
                    sb.append('?');
                }
            }
        }
        sb.append('}');
    }

    private static boolean hasOwnToString(Class<?> type) {
        try {
            // getMethod finds the public toString nearest the class, so the declaring class is
            // Object only when nothing in the hierarchy overrides it. The catch is there only to
            // handle the checked exception.
            return type.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Text forms for network logs.
     */
    public static class TextHelper {

        public static String humanReadableByteCount(long bytes) {
            // Fully qualified because this nested class hides the simple name of the
            // text.TextHelper it delegates to.
            return quamelor.utils.helpers.text.TextHelper.humanReadableByteCount(bytes);
        }

        /**
         * A curl command that repeats the request, e.g.
         * curl -X 'POST' -H 'Content-Type: application/json' -d '{"a":1}' 'https://host/path'.
         * Single quotes inside values are escaped for a POSIX shell. Null headers or body are left
         * out.
         */
        public static String curl(URL url, String method, Map<String, List<String>> headers, String body) {
            StringBuilder sb = new StringBuilder("curl");
            if (method != null) {
                sb.append(" -X ").append(quote(method));
            }
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    // A null key would print as "null: value", so it is skipped, along with any
                    // entry whose value list is null.
                    if (header.getKey() == null || header.getValue() == null) {
                        continue;
                    }
                    // Each value of a multi-valued header gets its own -H option.
                    for (String value : header.getValue()) {
                        sb.append(" -H ").append(quote(header.getKey() + ": " + value));
                    }
                }
            }
            if (body != null) {
                sb.append(" -d ").append(quote(body));
            }
            // The URL goes last; String.valueOf turns a null url into 'null' instead of throwing.
            sb.append(' ').append(quote(String.valueOf(url)));
            return sb.toString();
        }

        private static String quote(String value) {
            // Closes the quoted string, adds an escaped quote and reopens it: it's becomes
            // 'it'\''s'.
            return "'" + value.replace("'", "'\\''") + "'";
        }
    }

    public static class ReflectionHelper {

        /**
         * Reads a field by name, private ones included, searching the object's class and then its
         * superclasses. Null when there is no such field or it cannot be read.
         */
        public static Object getField(Object object, String fieldName) {
            // The first class that declares the name, starting from the object's own type and
            // going upward, wins, so a subclass field hides a superclass field with the same name.
            // A null result cannot tell a missing field from a field that holds null.
            for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                } catch (Exception e) {
                    // Access errors and any other failures are logged with the caller's location
                    // through Tracer and end the search.
                    Tracer.e(e);
                    return null;
                }
            }
            return null;
        }
    }

    public static class DumpUtils {

        /**
         * Class, id name, visibility, enabled/focus/selection state, size and position of a view.
         */
        public static String dumpViewState(View view) {
            if (view == null) {
                return "null";
            }
            String id = "no id";
            if (view.getId() != View.NO_ID) {
                try {
                    // An id with no resource entry, such as a generated one, makes
                    // getResourceEntryName throw, so the raw id is shown in hex instead.
                    id = view.getResources().getResourceEntryName(view.getId());
                } catch (Exception e) {
                    id = "0x" + Integer.toHexString(view.getId());
                }
            }
            String visibility;
            switch (view.getVisibility()) {
                case View.VISIBLE:
                    visibility = "VISIBLE";
                    break;
                case View.INVISIBLE:
                    visibility = "INVISIBLE";
                    break;
                // Any value other than VISIBLE and INVISIBLE reads as GONE.
                default:
                    visibility = "GONE";
                    break;
            }
            // Position is left and top in the parent's coordinates. Shown is false when the view
            // or any of its ancestors is not visible.
            return view.getClass().getSimpleName() + "{id=" + id
                    + ", " + visibility
                    + ", enabled=" + view.isEnabled()
                    + ", focused=" + view.isFocused()
                    + ", hasFocus=" + view.hasFocus()
                    + ", selected=" + view.isSelected()
                    + ", shown=" + view.isShown()
                    + ", size=" + view.getWidth() + "x" + view.getHeight()
                    + ", position=(" + view.getLeft() + ";" + view.getTop() + ")}";
        }

        /**
         * Size, rotation, duration, bitrate and MIME type read with MediaMetadataRetriever. A
         * file:// uri is read from its path, other uris as URLs. A failure is reported in the text.
         */
        public static String dumpVideoInfo(Uri uri) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A file uri is opened by its path; any other uri goes through the overload that
                // takes a string and headers, here with no headers.
                if ("file".equals(uri.getScheme())) {
                    retriever.setDataSource(uri.getPath());
                } else {
                    retriever.setDataSource(uri.toString(), new HashMap<String, String>());
                }
                // extractMetadata returns null for keys the source lacks, and these print as null.
                return "video " + uri
                        + "\n size = " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        + "\n rotation = " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        + "\n duration = " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " ms"
                        + "\n bitrate = " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                        + "\n mime = " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (Exception e) {
                // A failure while opening or reading the source is turned into text, so callers
                // never receive an exception.
                return "video " + uri + " unreadable: " + e;
            } finally {
                try {
                    // release runs on every path, and its own failure is caught so it cannot
                    // replace the returned text.
                    retriever.release();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
