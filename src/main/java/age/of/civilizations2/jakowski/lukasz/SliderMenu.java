package age.of.civilizations2.jakowski.lukasz;

// A menu whose row can be scrolled sideways when it is wider than the screen (drawing only).
class SliderMenu extends Menu {
}
