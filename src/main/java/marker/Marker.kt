package marker

class Marker
