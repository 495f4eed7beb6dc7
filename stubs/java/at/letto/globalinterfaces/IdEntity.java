// Stand-in for the shared interface IdEntity: an entity with an integer id.
package at.letto.globalinterfaces;

public interface IdEntity {
    int getId();
}
