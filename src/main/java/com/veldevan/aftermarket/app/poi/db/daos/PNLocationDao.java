package com.veldevan.aftermarket.app.poi.db.daos;

import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;

import java.util.List;

/**
 * Reads and writes PNLocation rows. The single insert returns the row id.
 */
public interface PNLocationDao {

    long insert(PNLocation location);

    void insert(PNLocation... locations);

    void update(PNLocation location);

    void delete(PNLocation location);

    List<PNLocation> getAll();

    PNLocation getLocationWithId(int id);

    void deleteLocationById(long id);

    void clear();

}
