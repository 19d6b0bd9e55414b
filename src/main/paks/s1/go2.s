M/s2.pak
6/s2.s
