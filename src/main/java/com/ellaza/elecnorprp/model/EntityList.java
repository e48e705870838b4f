package com.ellaza.elecnorprp.model;

import com.ellaza.elecnorprp.framework.EntityListHolder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ArrayList de {@link Entity}
 *
 */
@SuppressWarnings("ALL")
public class EntityList extends ArrayList<Entity> implements Serializable {

    public EntityList() {
        super();
    }

    // Convierte el contenedor de entidades en lista de entidades para pasar al intent
    public static EntityList unwrap(EntityListHolder container) {
        EntityList result = null;
        if (container != null)
            result = container.getList();

        return result;
    }

    // Crea un contenedor serializable
    public static EntityListHolder wrap(EntityList self) {
        // A null list gives null rather than an empty holder.
        EntityListHolder result = null;
        if (self == null)
            return null;

        result = new EntityListHolder(self);

        return result;
    }
}
