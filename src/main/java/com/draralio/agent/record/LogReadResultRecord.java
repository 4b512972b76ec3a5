/*
 * Holds one page of logs, its start offset, total size and a more-items flag.
 */
package com.draralio.agent.record;

import java.util.List;

public record LogReadResultRecord<T>(
    List<T> logs,
    boolean hasMoreItems,
    int totalSize,
    int startOffset
) {
}
