/*
 * Target of Firebase's reflective mapping, which fills the public field whose name matches the
 * stored key exactly.
 */
package com.bravator.models;

// [START pokemon_in_db_class]
public class PokemonInDB {

    public String nombre; //name of the pokemon, stored under /pokemon/<number>

    public PokemonInDB() {
        // Default constructor required for calls to DataSnapshot.getValue(PokemonInDB.class)
    }
}
// [END pokemon_in_db_class]
