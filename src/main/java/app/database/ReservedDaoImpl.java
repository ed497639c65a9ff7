/*
 * Empty implementation of the reserved data access interface, exposing no queries and needing no
 * type converters.
 */
package app.database;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * 保留的数据访问层的实现
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReservedDaoImpl implements ReservedDao {
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
