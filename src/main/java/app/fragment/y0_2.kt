package app.fragment

// State manager of fragment c.
class y0_2(val c: x)
