package com.evvalio.standardinfrastructure.database;

import java.util.Iterator;

import org.eclipse.persistence.queries.CursoredStream;

/**
 * Stand-in for the host product's iterator over a cursored stream; the stream is closed at its end.
 */
public class CursoredStreamIterator implements Iterator {

    private final CursoredStream stream;

    public CursoredStreamIterator(CursoredStream stream) {
        this.stream = stream;
    }

    public boolean hasNext() {
        if (stream.atEnd()) {
            stream.close();
            return false;
        }
        return true;
    }

    public Object next() {
        return stream.read();
    }
}
