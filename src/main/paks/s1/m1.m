# 22 columns, 12 rows of 16x16 tiles; a cell is layer0[/layer1]: frame + 1, negative blocks.
# The town is left of the wall in column 14, the bandit's field right of it, through the gap in row 5.
22 12 16 16
-2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2
-2 1 1 1 1 1 1 1 1 1 1 1 6 1 -2 1 1 1 1 1 1 -2
-2 1 1 -3 1 1 -3 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 5 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1/4 1/4 1/4 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 1 1 1 1 1 1 1 1 1 1 1 1 1 -2 1 1 1 1 1 1 -2
-2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2 -2
trigger 3 2 herb.s
trigger 6 2 equip.s
trigger 2 5 sign.s
trigger 12 1 go2.s
