// Stand-in for the Bukkit API: something that carries metadata.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
	void setMetadata(String key, MetadataValue value);

	List<MetadataValue> getMetadata(String key);
}
