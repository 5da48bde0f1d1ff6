package android.liqucn.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * 利用Gson实现的Json处理类 。
 * 
 * <p>
 * 提供了对象、List、Map与Json字符串之间的转换功能。
 */
public final class JsonUtil {

    private JsonUtil() {
        //no instance
    }

    /**
     * One shared instance serves all calls. Gson instances can be used from several threads at
     * once.
     */
    private static Gson gson = new GsonBuilder()
            .serializeNulls()//null空值也序列化 Gson默认不
            .setDateFormat("yyyy-MM-dd")//日期规范化并且只使用日期
            .create();

    /**
     * The toJson(Object src) method serializes the specified object into its equivalent JSON representation.
     */
    public static <T> String toJson(T t) {
        return gson.toJson(t);
    }

    /**
     * The toJson(Map map) method serializes the specified Map into its equivalent JSON representation.
     */
    public static String toJson(Map<String, ?> map) {
        return gson.toJson(map);
    }

    /**
     * The toJson(List[T] list) method serializes the specified T into its equivalent JSON representation.
     */
    public static <T> String toJson(List<T> list) {
        return gson.toJson(list);
    }

    /**
     * The fromJson(String json, Class[T] clazz) method returns the T object bound to json.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Returns null when the JSON cannot be bound. Parse exceptions are logged, not thrown, so
        // callers must check for null.
        T t = null;
        try {
            t = gson.fromJson(json, clazz);
        } catch (Exception e) {
            LQLog.logE("json can not convert to " + clazz.getName(), e);
        }

        return t;
    }

    /**
     * The fromJsonToList(String json, Type type) returns the T list bound to json.
     */
    public static <T> List<T> fromJsonToList(String json, Type type) {
        // type must be the full List type, e.g. new TypeToken<List<Foo>>(){}.getType(). Returns
        // null on failure.
        List<T> list = null;
        try {
            list = gson.fromJson(json, type);
        } catch (Exception e) {
            LQLog.logE("json can not convert to " + type.getClass().getName(), e);
        }

        return list;
    }

    /**
     * The fromJson(JsonReader json, Type type) returns the type Object bound to json.
     */
    public static <T> T fromJson(JsonReader json, Type type) {
        // Reads the next value from the reader. Returns null on failure, after logging the cause.
        T t = null;
        try {
            t = gson.fromJson(json, type);
        } catch (Exception e) {
            LQLog.logE("json can not convert to " + type.getClass().getName(), e);
        }

        return t;
    }

}
