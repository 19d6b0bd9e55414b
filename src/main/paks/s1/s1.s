3/m1.m,/t.i
02,3
<npc,d,9,3
C1,false
<bandit,l,19,8
I
