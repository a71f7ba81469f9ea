package com.melmelio.smart.control.lights;

/**
 * Receives the favorite tapped in a favorites grid (see FavoritesAdapter).
 */
public interface OnFavoriteClickListener {
    void onFavoriteClick(Favorite favorite);
}
